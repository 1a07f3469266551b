/*
 * Configures Realm, then chooses where to go. If a user is already stored locally, it forwards
 * straight to PrincipalActivity with that user's data and finishes. Otherwise it shows the welcome
 * layout, whose slider button opens SliderComoFunciona.
 */
package com.valrarel.appmemodi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.valrarel.appmemodi.models.ConfiguracionApp;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

public class MainActivity extends AppCompatActivity {

    //Realm
    Realm realm;
    RealmResults<Usuario> usuario;

    private SliderAdapter sliderAdapter;


    /**
     * setUpRealmConfig runs first because Realm.getDefaultInstance needs the default configuration
     * it sets. Realm is queried before super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handle Realm Config
        setUpRealmConfig();

        //Consultar Modelo
        realm =  Realm.getDefaultInstance();
        usuario = realm.where(Usuario.class).findAll();

        // Stores the id returned for ConfiguracionApp in the static Utilities.idConfiguracion
        // field.
        Utilities.idConfiguracion = Utilities.GetIdByTable(realm, ConfiguracionApp.class);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenido);

        // Only the first stored user is used. Its fields are read before realm.close below, since
        // Realm results cannot be used after closing.
        if(usuario.size() > 0){
            abrirPantallaPrincial(usuario.get(0).getNombre(),usuario.get(0).getEstatus(),usuario.get(0).getBloquePorActivacion(),usuario.get(0).getUsuario());
        }
        realm.close();
    }

    /**
     * Opens the how-it-works slider and finishes this activity so Back does not return here. The
     * button is disabled only around startActivity.
     */
    public void abrirSlider(View v){
        Button btnComoFunciona = findViewById(R.id.btnComoFunciona);
        btnComoFunciona.setEnabled(false);
        Intent intent = new Intent(this, SliderComoFunciona.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        btnComoFunciona.setEnabled(true);
        finish();
    }


    private void setUpRealmConfig() {
        Realm.init(getApplicationContext());
        // deleteRealmIfMigrationNeeded wipes the local database, including the stored user, when
        // the schema changes, instead of migrating it.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
    }

    public void abrirPantallaPrincial(String pNombre, int pEstatusCuenta, int pBloquePorActivacion, String pUsuario) {
        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PrincipalActivity.nombre,pNombre);
        intent.putExtra(PrincipalActivity.clUsuario,pUsuario);
        // Passes account status and activation block from the stored user. The login path in
        // InicioSesionFragment sends primerAcceso instead.
        intent.putExtra("estatusUsuario",pEstatusCuenta);
        intent.putExtra("bloqueoPorActivacion",pBloquePorActivacion);
        startActivity(intent);
        finish();
    }
}
