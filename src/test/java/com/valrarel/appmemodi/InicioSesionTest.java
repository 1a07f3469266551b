package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valrarel.appmemodi.models.Usuario;

import org.junit.Test;

import io.realm.Realm;

public class InicioSesionTest extends PruebaBase {

    @Test
    public void conLaContrasenaCorrectaGuardaElUsuarioYMuestraSusPaquetes() throws Exception {
        PrincipalActivity principal = entrar("ana@correo.example");

        assertEquals("ana@correo.example", Realm.getDefaultInstance().where(Usuario.class).findAll().get(0).getUsuario());
        NavigationView menu = principal.findViewById(R.id.nav_view);
        assertEquals("Ana Lopez", ((TextView) menu.getHeaderView(0).findViewById(R.id.NombreEncabezadoMenu)).getText().toString());
        assertEquals("ana@correo.example", ((TextView) menu.getHeaderView(0).findViewById(R.id.CorreoEncabezadoMenu)).getText().toString());
        ListView paquetes = principal.findViewById(R.id.listTarjetasPendientes);
        assertEquals(3, paquetes.getCount());
        TextView mensaje = paquetes.getAdapter().getView(0, null, paquetes).findViewById(R.id.txtMensajeTarjetasPendientes);
        assertTrue(mensaje.getText().toString(), mensaje.getText().toString().startsWith("¡Bienvenido!, Para estudiar, primero ve a"));
    }
}
