/*
 * Runs a flashcard study session for one deck, whose id arrives as the "paquete" intent extra. The
 * activity copies that deck's stored cards from Realm into an in-memory list and shows the head
 * card with its back hidden; each grade button sends the grade to a web service through Volley. On
 * a success reply the card is deleted locally and the next one is shown; when the list runs out,
 * the deck's local cards are cleared and the service is asked for more same-day cards. The field
 * TipoConsultaServicio is set before every request so the shared onResponse and onErrorResponse
 * callbacks can tell which request answered. The menu adds reporting a card and viewing its
 * source.
 */
package com.valrarel.appmemodi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.models.ConsultaEnFragment;
import com.valrarel.appmemodi.models.TarjetasDelDia;
import com.valrarel.appmemodi.models.TarjetasPendientesSincronizar;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the Volley listener for all three of its requests, so one pair of callbacks serves
 * grading, fetching and reporting.
 */
public class EstudiarActivity extends AppCompatActivity  implements Response.Listener<JSONObject>, Response.ErrorListener {


    Button btnFacil,btnNormal,btnMuyDificil,btnDificil,btnMostrarRespuesta;
    LinearLayout llCalificar;
    TextView txtPregunta,txtRespuesta,txtTarjetasRestantes;
    Switch swPreguntaRespuesta;
    /**
     * Index of the card on screen. Nothing in this class changes it from 0, so the current card is
     * always the head of lstTarjetasDelDia, and removing the head moves on to the next card.
     */
    int indiceTarjeta=0;
    /**
     * One progress dialog is shared by grading, fetching and reporting, so each success, error and
     * offline path is expected to dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Unmanaged copies of this deck's stored cards, ordered by tipoTarjeta and then idTarjeta.
     * Because they are copies, deleting the matching Realm row does not invalidate an entry here.
     */
    List<TarjetasDelDia> lstTarjetasDelDia;
    /**
     * Tag of the request in flight: "AT" for a grade update, "OTR" for fetching cards, "RTC" for a
     * report. Only one value is held, so starting a new request changes how an older, still
     * pending reply is handled.
     */
    String TipoConsultaServicio="";
    /**
     * Deck id taken from the intent extra, 0 when absent; it filters both the loaded cards and the
     * local deletions.
     */
    public static int paquete=0;
    /**
     * Streak sent with a grade. Grades 1 and 2 reset it to 0; grades 3 and 4 set it to the stored
     * streak plus one.
     */
    int noRespuestasConsecutivos=0;
    /**
     * Grade sent to the server: 1 to 4 from the buttons, or 0 for the first grade below 4 on a new
     * card.
     */
    int performanceRating=0;
    /**
     * User id read from the first Usuario row each time a card is graded, then reused by the fetch
     * and update URLs.
     */
    String clUsuario="";
    int idTarjeta=0;
    Realm realm;
    RequestQueue rq;
    JsonRequest jrq;
    /**
     * Live Realm results for every stored card of any deck. onResponse searches them for the
     * managed row whose id matches the graded list entry.
     */
    RealmResults <TarjetasDelDia> rrTarjetasDelDia;
    Common cm=new Common();
    /**
     * True while the back of the card is visible. The reveal button passes this value to
     * ocultarTextView, so each tap flips the state.
     */
    boolean mostrarRespuesta=false;
    /**
     * Type of the card being graded, captured before the request so the update URL and any pending
     * record use it.
     */
    String tipoTarjeta="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estudiar);

        // Opened here and closed in onDestroy; every Realm read and write in this activity goes
        // through this instance.
        realm=Realm.getDefaultInstance();
        getSupportActionBar().setTitle("Valrarel");
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);

        lstTarjetasDelDia =new ArrayList<>();
        paquete=getIntent().getIntExtra("paquete",0);

        txtPregunta=findViewById(R.id.txtPregunta);
        txtRespuesta=findViewById(R.id.txtRespuesta);
        btnFacil=findViewById(R.id.btnFacil);
        btnNormal=findViewById(R.id.btnNormal);
        btnDificil=findViewById(R.id.btnDificil);
        btnMuyDificil=findViewById(R.id.btnMuyDificil);
        btnMostrarRespuesta=findViewById(R.id.btnMostrarRespuesta);
        llCalificar=findViewById(R.id.llCalificar);

        // Grade buttons map to the values 4 (Fácil), 3 (Normal), 2 (Difícil) and 1 (Muy difícil).
        btnFacil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GuardarTarjeta(4);
            }
        });

        btnNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuardarTarjeta(3);
            }
        });

        btnDificil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuardarTarjeta(2);
            }
        });

        btnMuyDificil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuardarTarjeta(1);
            }
        });

        // Passing the current flag toggles it: when the back is shown (true) the call hides it,
        // and when hidden (false) the call shows it.
        btnMostrarRespuesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ocultarTextView(mostrarRespuesta);
            }
        });

        // Bound before MostrarTarjeta runs, because that call writes the remaining-card counter
        // into this view.
        txtTarjetasRestantes=findViewById(R.id.txtTarjetasRestantes);

        // Loads first, then shows. If this deck has no stored cards, MostrarTarjeta opens the
        // finished dialog at once.
        obtenerTarjetas();
        MostrarTarjeta();

        // FLAG_SECURE blocks screenshots of the cards and blanks the window in the recent-apps
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

    }

    /**
     * Appends a detached copy of each stored row whose deck matches paquete, without clearing the
     * list first. The sort puts "NUEVA" cards before "VISTA" ones, then orders by idTarjeta. Any
     * failure is shown as a toast, leaving whatever was already appended.
     */
    private void obtenerTarjetas(){
        try {
            // Cancelling discards any uncommitted changes, so the query does not read from inside
            // an unfinished write.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (realm.where(TarjetasDelDia.class).count()>0 ){
                rrTarjetasDelDia = realm.where(TarjetasDelDia.class).findAll().sort("tipoTarjeta", Sort.ASCENDING, "idTarjeta", Sort.ASCENDING);
                // The bound is the count of all stored rows, which equals the size of
                // rrTarjetasDelDia, so every row is checked against the deck.
                for (int i = 0; i < realm.where(TarjetasDelDia.class).count(); i++) {
                    if (rrTarjetasDelDia.get(i).getIdPaquete() == paquete) {
                        // A new object built field by field is unmanaged, so it outlives the
                        // deleteFromRealm on the stored row done after a successful grade.
                        TarjetasDelDia tarjetas = new TarjetasDelDia(rrTarjetasDelDia.get(i).getIdTarjeta());
                        tarjetas.setFeUltimaRevision(rrTarjetasDelDia.get(i).getFeUltimaRevision());
                        tarjetas.setFeFinObtencionTarjetas(rrTarjetasDelDia.get(i).getFeFinObtencionTarjetas());
                        tarjetas.setTipoTarjeta(rrTarjetasDelDia.get(i).getTipoTarjeta());
                        tarjetas.setNoCalificacion(rrTarjetasDelDia.get(i).getNoCalificacion());
                        tarjetas.setNbImagen(rrTarjetasDelDia.get(i).getNbImagen());
                        tarjetas.setIdPaquete(rrTarjetasDelDia.get(i).getIdPaquete());
                        tarjetas.setIdKPaquete(rrTarjetasDelDia.get(i).getIdKPaquete());
                        tarjetas.setNoRespuestasCorrectasConsecutivas(rrTarjetasDelDia.get(i).getNoRespuestasCorrectasConsecutivas());
                        tarjetas.setIdConfigPaquete(rrTarjetasDelDia.get(i).getIdConfigPaquete());
                        tarjetas.setDsTarjeta(rrTarjetasDelDia.get(i).getDsTarjeta());
                        tarjetas.setDsPregunta(rrTarjetasDelDia.get(i).getDsPregunta());
                        tarjetas.setDsFuente(rrTarjetasDelDia.get(i).getDsFuente());
                        tarjetas.setNoFacilidad(rrTarjetasDelDia.get(i).getNoFacilidad());
                        tarjetas.setPrimerCalificacion(rrTarjetasDelDia.get(i).getPrimerCalificacion());
                        lstTarjetasDelDia.add(tarjetas);


                    }
                }

            }

        } catch (Exception e) {
            Toast.makeText(EstudiarActivity.this,"Error"+e.toString(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the card at indiceTarjeta, parsing the question and answer as HTML; an empty
     * question becomes "Viene Nula" and an empty answer "null". It then hides the back and grading
     * buttons and refreshes the counter. With an empty list it opens the finished dialog instead,
     * whose OK ends the activity.
     */
    private void MostrarTarjeta(){
        try {
            if (lstTarjetasDelDia.size()>0) {

                TextView pregunta = findViewById(R.id.txtPregunta);
                TextView respuesta = findViewById(R.id.txtRespuesta);
                String dsPregunta = lstTarjetasDelDia.get(indiceTarjeta).getDsPregunta();
                String dsTarjeta = lstTarjetasDelDia.get(indiceTarjeta).getDsTarjeta();


                // API 24 and later take the compact-mode flag; older versions use the
                // single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dsPregunta=(dsPregunta.equals(null)||dsPregunta.equals(""))?"Viene Nula":dsPregunta;
                        dsTarjeta=(dsTarjeta.equals(null)||dsTarjeta.equals(""))?"null":dsTarjeta;
                        pregunta.setText(Html.fromHtml(dsPregunta, Html.FROM_HTML_MODE_COMPACT));
                        respuesta.setText(Html.fromHtml(dsTarjeta, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        dsPregunta=(dsPregunta.equals(null)||dsPregunta.equals(""))?"Viene Nula":dsPregunta;
                        dsTarjeta=(dsTarjeta.equals(null)||dsTarjeta.equals(""))?"null":dsTarjeta;
                        pregunta.setText(Html.fromHtml(dsPregunta));
                        respuesta.setText(Html.fromHtml(dsTarjeta));

                    }

                    // Every card starts with its back and grading buttons hidden, so a card can
                    // only be graded after the back is revealed.
                    ocultarTextView(true);
                    contarTarjetasRestantes();
                pregunta.findFocus();

            }else{
                showAlertDialogTerminoEstudiar("Valrarel","Ya terminaste las tarjetas del día de hoy, puedes descansar. Recuerda regresar mañana a repasar.");
            }

        }catch (Exception ex){
            Toast.makeText(EstudiarActivity.this,"Error"+ex.toString(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends the session, returning RESULT_OK with an empty intent to the caller; used by the back
     * key and by the finished dialog.
     */
    private void DejarDeEstudiar(){

        Intent returnIntent=new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }

    /**
     * Called for the action bar's home button. It leaves exactly one ConsultaEnFragment row
     * flagged true and does not finish the activity itself.
     */
    private void DejarDeEstudiarBackActivity(){
        if(realm.isInTransaction()) {
            realm.cancelTransaction();

        }

        realm.beginTransaction();
        // Deleting first keeps the table at a single row, however many times home is pressed.
        realm.delete(ConsultaEnFragment.class);
        final ConsultaEnFragment consultaEnFragment=new ConsultaEnFragment();
        consultaEnFragment.setConsultaEnFragment(true);
        realm.copyToRealm(consultaEnFragment);
        realm.commitTransaction();


    }


    /**
     * true hides the back and grading row and sets mostrarRespuesta to false; false shows them and
     * sets it to true. Views only switch between VISIBLE and INVISIBLE, so the question keeps its
     * position. Example: after MostrarTarjeta the flag is false, one tap shows the back, a second
     * hides it.
     */
    private void ocultarTextView(boolean ocultar){

        if (!ocultar){
            if(txtRespuesta.getVisibility()==View.INVISIBLE){
                txtRespuesta.setVisibility(View.VISIBLE);
            }
            if(llCalificar.getVisibility()==View.INVISIBLE){
                llCalificar.setVisibility(View.VISIBLE);
            }
            btnMostrarRespuesta.setBackgroundColor(Color.GRAY);
            btnMostrarRespuesta.setText("Ocultar Reverso");
        } else {//Oculta el reverso y los botones de calificación
            if (txtRespuesta.getVisibility()==View.VISIBLE)
            {
                txtRespuesta.setVisibility(View.INVISIBLE);
            }
            if (llCalificar.getVisibility()==View.VISIBLE)
            {
                llCalificar.setVisibility(View.INVISIBLE);
            }

            btnMostrarRespuesta.setBackgroundColor(Color.parseColor("#49599A"));
            btnMostrarRespuesta.setText("Mostrar Reverso");


        }
        if (ocultar){
            mostrarRespuesta=false;
        } else{
            mostrarRespuesta=true;
        }
    }

    /**
     * Shows the progress dialog, works out the rating and streak for the head card, reads the user
     * id and hands off to ActualizarTarjetaServicio. The dialog is then closed by the Volley
     * callbacks. Offline, nothing is computed and only a toast appears.
     */
    private void GuardarTarjeta(int noRespuesta){
        if (Utilities.isOnline(this)){
            progressDialog.setMessage("Cargando siguiente tarjeta y calculando algoritmo");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            try{
                performanceRating=noRespuesta;
                idTarjeta=lstTarjetasDelDia.get(indiceTarjeta).getIdTarjeta();

                // Only a new card's first grade is affected: Normal (3) on a first-time NUEVA card
                // is sent as 0, while Fácil (4) is sent as 4.
                if(lstTarjetasDelDia.get(indiceTarjeta).getTipoTarjeta().equals("NUEVA") &&
                        lstTarjetasDelDia.get(indiceTarjeta).getPrimerCalificacion() &&
                        noRespuesta<4) {
                    performanceRating=0;
                }

                // The streak uses the button value, not the adjusted rating. Example: a first-time
                // new card graded 3 is sent with rating 0, yet with stored streak 0 the streak
                // becomes 1.
                if (noRespuesta<3){
                    noRespuestasConsecutivos=0;
                }
                else{
                    noRespuestasConsecutivos=lstTarjetasDelDia.get(indiceTarjeta).getNoRespuestasCorrectasConsecutivas() + 1;
                }

                tipoTarjeta=lstTarjetasDelDia.get(indiceTarjeta).getTipoTarjeta();

                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.beginTransaction();
                // The read runs inside the try, so a failure here dismisses the dialog and shows
                // the error as a toast.
                RealmResults<Usuario> rrUsuario = realm.where(Usuario.class).findAll();
                clUsuario = rrUsuario.get(0).getUsuario();
                realm.commitTransaction();

                if (Utilities.isOnline(this)) {

                    ActualizarTarjetaServicio();

                } else {
                    Toast.makeText(EstudiarActivity.this, "Parece que no tienes conexión a internet, verificalo para continuar", Toast.LENGTH_LONG).show();
                }
            }catch (Exception ex){
                progressDialog.dismiss();
                Toast.makeText(this,"Error: "+ ex.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(EstudiarActivity.this, "Parece que no tienes conexión a internet, verificalo para continuar", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the pending record from the head card's ids and ease plus the values computed in
     * GuardarTarjeta, stamped with the current time. The card stays in the list, so the same card
     * is shown again afterwards.
     */
    private void GuardarTarjetaPendienteRealm(){
        //Se guarda la calificacion que el servidor no acepto, para sincronizarla despues
        TarjetasDelDia tarjeta=lstTarjetasDelDia.get(indiceTarjeta);
        TarjetasPendientesSincronizar pendiente=new TarjetasPendientesSincronizar(tarjeta.getIdTarjeta());
        pendiente.setIdPaquete(tarjeta.getIdPaquete());
        pendiente.setIdKPaquete(tarjeta.getIdKPaquete());
        pendiente.setIdConfigPaquete(tarjeta.getIdConfigPaquete());
        pendiente.setTipoTarjeta(tipoTarjeta);
        pendiente.setNoCalificacion(performanceRating);
        pendiente.setNoRespuestasCorrectasConsecutivas(noRespuestasConsecutivos);
        pendiente.setNoFacilidad(tarjeta.getNoFacilidad());
        pendiente.setFeUltimaRevision(new Date());
        pendiente.setClUsuario(clUsuario);
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        realm.beginTransaction();
        realm.copyToRealm(pendiente);
        realm.commitTransaction();
    }

    /**
     * Sets the "AT" tag and sends a GET whose query carries user, card id, rating, streak, card
     * type and accion=AT, e.g.
     * "?usuario=u1&idTarjeta=57&calificacion=0&respuestaConsecutiva=1&tipoTarjeta=NUEVA&accion=AT".
     * The reply arrives in onResponse or onErrorResponse.
     */
    private void ActualizarTarjetaServicio(){
        if(Utilities.isOnline(this)){
            try{
                String url="";
                TipoConsultaServicio="AT";
                url=cm.linkTarjetas + "?usuario="+ clUsuario+ "&idTarjeta=" +idTarjeta+"&calificacion="+ performanceRating+"&respuestaConsecutiva="+noRespuestasConsecutivos+"&tipoTarjeta="+tipoTarjeta+"&accion=AT";
                jrq= new JsonObjectRequest(Request.Method.GET, url,null,this, this);
                // Every request goes through the app's one shared queue.
                rq= Utilities.obtenerColaPeticiones(this);
                rq.add(jrq);
            }catch(Exception ex){
                progressDialog.dismiss();
                Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }else{
            progressDialog.dismiss();
            Toast.makeText(EstudiarActivity.this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back key always ends the session with RESULT_OK rather than the default handling; unlike
     * the home button, it writes no ConsultaEnFragment row.
     */
    @Override
    public void onBackPressed() {

        DejarDeEstudiar();
    }

    /**
     * Every branch dismisses the shared dialog. A failed grade update neither stores a pending
     * record nor removes the card, so the same card stays on screen to be graded again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        switch(TipoConsultaServicio){
            case "AT":
                progressDialog.dismiss();
                Toast.makeText(this, "Hubo un error al actualizar tu tarjeta en el servidor, Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                break;
            case "RTC":
                progressDialog.dismiss();
                Toast.makeText(this, "Hubo un error al reportar la tarjeta. Intenta de nuevo por favor, Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                break;
            default:
                progressDialog.dismiss();
                Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                break;

        }

    }



    /**
     * Every reply is read from its "datos" array and handled by the tag of the last request sent.
     * Any exception, including a missing "datos" array, ends in the outer catch, which dismisses
     * the dialog.
     */
    @Override
    public void onResponse(JSONObject response) {
        JSONArray json = response.optJSONArray("datos");
        JSONObject jsonObject = null;

        try {
            switch(TipoConsultaServicio){
                case "AT":
                    // Stripping quotes and brackets flattens a one-value array: ["0"] or [0] both
                    // become "0", the service's answer for a user without general configuration.
                    if (json.toString().replace("\"","").replace("[","").replace("]","").equals("0")){
                        Toast.makeText(EstudiarActivity.this,"No existe configuracion general para este usuario", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                    else{
                        // The first object carries the status; CL_MENSAJE 1000 means the grade was
                        // accepted.
                        jsonObject=json.getJSONObject(0);
                        int clMensaje=jsonObject.optInt("CL_MENSAJE");
                        String dsMensaje=jsonObject.optString("DS_MENSAJE");
                        if(clMensaje == 1000) {
                            try {
                             if(realm.isInTransaction()) {
                                     realm.cancelTransaction();
                             }

                            realm.beginTransaction();
                            // The list copy and the stored row with its id are removed in one
                            // transaction.
                            TarjetasDelDia tarjetaYaGuardada=lstTarjetasDelDia.get(indiceTarjeta);
                            TarjetasDelDia tarjetaEnDB=null;
                            // Searches the live results of all decks by id; if several rows match,
                            // the last one wins.
                            for (TarjetasDelDia tarjeta : rrTarjetasDelDia) {
                                if (tarjeta.getIdTarjeta()==tarjetaYaGuardada.getIdTarjeta()) tarjetaEnDB=tarjeta;
                            }
                            // The deck id is read before the list entry is removed, since it is
                            // needed for the follow-up fetch.
                            int idPaquete=tarjetaYaGuardada.getIdPaquete();
                            tarjetaEnDB.deleteFromRealm();
                            lstTarjetasDelDia.remove(tarjetaYaGuardada);
                            realm.commitTransaction();
                            progressDialog.dismiss();
                            // With cards left, the new head of the list is shown next.
                            if(lstTarjetasDelDia.size()>0){
                                MostrarTarjeta();
                            }
                            else {//Cuando ya terminamos las tarjetas de hoy, se debe buscar en el servicio las tarjetas de hoy mismo si hay.

                                //Primero se borran las tarjetas de hoy de la DB local y después se actualiza con lo de la DB del servicio
                                eliminarTarjetasNuevasVistas("NUEVA");
                                eliminarTarjetasNuevasVistas("VISTA");
                                // Runs after both local deletions, so the cards the service
                                // returns replace this deck's local ones rather than sitting
                                // beside them.
                                consultarTarjetasServicio(idPaquete);

                            }
                            }
                            catch (Exception ex) {
                                Toast.makeText(EstudiarActivity.this, "Error. " + ex.toString(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Any other status keeps the rating for later sync and shows the same
                            // card again.
                            GuardarTarjetaPendienteRealm();
                            Toast.makeText(EstudiarActivity.this, "Hubo un error al actualizar tu tarjeta en el servidor, intenta de nuevo por favor o envianos un correo a soporte@cards.example reportando el error.", Toast.LENGTH_LONG).show();
                            MostrarTarjeta();
                            progressDialog.dismiss();

                        }
                    }
                    break;
                // "0" means the service has no more cards today; MostrarTarjeta then opens the
                // finished dialog if the list is empty.
                case "OTR":
                    String arrayRespuesta=json.toString().replace("\"","").replace("[","").replace("]","");
                    if(arrayRespuesta.equals("0")){
                        progressDialog.dismiss();
                        Toast.makeText(EstudiarActivity.this, "No hay tarjetas por estudiar",Toast.LENGTH_LONG).show();
                        MostrarTarjeta();
                    }
                    else{
                        for (int i=0;i<json.length();i++){
                            //Si una tarjeta no se puede leer o guardar, se omite y se sigue con la siguiente
                            try {
                                jsonObject=json.getJSONObject(i);

                                TarjetasDelDia tarjetaDia = new TarjetasDelDia(jsonObject.optInt("ID_TARJETA"));
                                tarjetaDia.setDsFuente(jsonObject.optString("DS_FUENTE"));
                                tarjetaDia.setDsPregunta(jsonObject.optString("DS_PREGUNTA"));
                                tarjetaDia.setDsTarjeta(jsonObject.optString("DS_TARJETA"));

                                // Dates use the pattern "yyyy-MM-dd HH:mm:ss". A JSON null leaves
                                // the date unset, because JSONObject.NULL equals null; a missing
                                // key makes opt return null, the call throws, and the per-card
                                // catch skips that card.
                                Object feFinObtencionTarjetas=jsonObject.opt("FE_FIN_OBTENCION_TARJETAS_VISTAS");
                                if (!feFinObtencionTarjetas.equals(null)){
                                    tarjetaDia.setFeFinObtencionTarjetas(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(feFinObtencionTarjetas.toString()));
                                }

                                Object feUltimaRevision=jsonObject.opt("FE_ULTIMA_REVISION");
                                if (!feUltimaRevision.equals(null)){
                                    tarjetaDia.setFeUltimaRevision(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(feUltimaRevision.toString()));
                                }

                                tarjetaDia.setIdConfigPaquete(jsonObject.optInt("ID_CONFIG_PAQUETE"));
                                tarjetaDia.setNoRespuestasCorrectasConsecutivas(jsonObject.optInt("NO_RESPUESTAS_CORRECTAS_CONSECUTIVAS"));
                                tarjetaDia.setIdKPaquete(jsonObject.optInt("ID_PAQUETE_K"));
                                tarjetaDia.setIdPaquete(jsonObject.optInt("ID_PAQUETE"));
                                tarjetaDia.setNbImagen(jsonObject.optString("NB_IMAGEN"));
                                tarjetaDia.setNoCalificacion(jsonObject.optInt("NO_CALIFICACION"));
                                tarjetaDia.setNoFacilidad(jsonObject.optDouble("NO_FACILIDAD"));
                                tarjetaDia.setTipoTarjeta(jsonObject.optString("TIPO_TARJETA"));
                                // Marking new cards here turns on the rule in GuardarTarjeta that
                                // sends a first grade below 4 as 0.
                                if (tarjetaDia.getTipoTarjeta().equals("NUEVA")){
                                    tarjetaDia.setPrimerCalificacion(true);
                                }

                                // Removes any stored row with the same id before the insert, so
                                // each id is stored once.
                                verificarTarjetaEnRealm(tarjetaDia.getIdTarjeta());

                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();

                                }

                                    realm.beginTransaction();
                                    realm.copyToRealm(tarjetaDia);
                                    realm.commitTransaction();

                            } catch (Exception e) {
                                // Cancelling here lets the next card begin its own transaction
                                // after a failed insert.
                                if(realm.isInTransaction()) {
                                    realm.cancelTransaction();

                                }
                            }
                        }
                        // The list is rebuilt from Realm, not from the reply, so only cards stored
                        // for the current deck are shown.
                        progressDialog.dismiss();
                        obtenerTarjetas();
                        MostrarTarjeta();
                    }

                    break;
                case "RTC":
                    String respuestaRTC=json.toString().replace("\"","").replace("[","").replace("]","");
                    // The service answers a flattened "1" for a sent report; any other value
                    // counts as failure.
                    if(respuestaRTC.equals("1")){
                        Toast.makeText(this, "Tu reporte se realizo exitosamente. Gracias por ser parte de Valrarel.",Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(this, "Hubo un error al intentar realizar tu reporte, intenta de nuevo por favor",Toast.LENGTH_LONG).show();
                    }
                    progressDialog.dismiss();
                    break;
                default:
                    break;

            }
        }
        catch (Exception e){
            progressDialog.dismiss();
            Toast.makeText(EstudiarActivity.this, "Error. " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onDestroy() {

        // Closes the instance opened in onCreate; managed results such as rrTarjetasDelDia can no
        // longer be read afterwards.
        realm.close();

        super.onDestroy();
    }


    /**
     * Tapping outside does not close it, so the session ends through the OK button, which calls
     * DejarDeEstudiar.
     */
    private void showAlertDialogTerminoEstudiar(String title, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set the alert dialog title
            if(title!=null) {
                builder.setTitle(title);
            }
            // display a message on alert dialog
            if(message!=null) {
                builder.setMessage(message);
            }

            builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_generico, null));


            builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){

                    DejarDeEstudiar();
                }
            });

            // Get the alert dialog from builder and show it
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Button colors are set in onShow because AlertDialog.getButton returns null
                    // until the dialog is shown.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {

            Toast.makeText(EstudiarActivity.this,"Error"+e.toString(),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks for a comment about the head card and sends it through enviarCorreo. A blank comment,
     * after trimming, sends nothing and only shows a toast; the dialog still closes, as every
     * AlertDialog button does.
     */
    private void showAlertDialogReportarTarjeta(String title, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            String DS_Tarjeta="<I>"+lstTarjetasDelDia.get(indiceTarjeta).getDsTarjeta().replace("\"","'")+"</I>";
            String DS_Pregunta="<I>"+lstTarjetasDelDia.get(indiceTarjeta).getDsPregunta().replace("\"","'")+"</I>";
            DS_Tarjeta=DS_Tarjeta.replace("<font color='","<b" + " style = 'color:").replace("</font>","</b>");
            DS_Pregunta=DS_Pregunta.replace("<font color='","<b" + " style = 'color:").replace("</font>","</b>");
            // HTML prefix with the card id; the user's text follows it. Example: id 57 and "typo"
            // give "…id: 57<br>El mensaje del usuario es: <br>typo".
            final String mensajeCompleto="Se envió un reporte de la tarjeta con id: "+lstTarjetasDelDia.get(indiceTarjeta).getIdTarjeta()+"<br>El mensaje del usuario es: <br>";

            // Set the alert dialog title
            if(title!=null) {
                builder.setTitle(title);
            }
            // display a message on alert dialog
            if(message!=null) {
                builder.setMessage(message);
            }

            View viewMensajeAD=LayoutInflater.from(this).inflate(R.layout.dialog_reportar_tarjeta, null);
            builder.setView(viewMensajeAD);
            final EditText txtMensaje=viewMensajeAD.findViewById(R.id.etComentarios);
            // Captured because inside the click listener this refers to the listener, not the
            // activity.
            final EstudiarActivity context=this;


            builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {


                    progressDialog.setMessage("Reportando tarjeta...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    if (!txtMensaje.getText().toString().trim().isEmpty()){

                        String mensaje = mensajeCompleto + txtMensaje.getText().toString().trim();

                        enviarCorreo(mensaje);
                    }

                    else{
                        progressDialog.dismiss();
                        Toast.makeText(context, "Por favor ingresa un comentario para enviar el reporte.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Get the alert dialog from builder and show it
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(121, 134, 203));
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {

            Toast.makeText(EstudiarActivity.this,"Error"+e.toString(),Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the given text with a single OK, which is set as the negative button and colored in
     * onShow.
     */
    private void showAlertDialogVerFuente(String title, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set the alert dialog title
            if(title!=null) {
                builder.setTitle(title);
            }
            // display a message on alert dialog
            if(message!=null) {
                builder.setMessage(message);
            }

            builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_generico, null));


            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Get the alert dialog from builder and show it
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(121, 134, 203));
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {

            Toast.makeText(EstudiarActivity.this,"Error"+e.toString(),Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_slide, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reporting returns true to consume the event; the source and home items fall through to
        // the superclass call below.
        switch (item.getItemId()){

            case R.id.asReportarTarjeta:
                showAlertDialogReportarTarjeta("Reportar Tarjeta","Si crees que la tarjeta está: mal escrita, muy vaga, muy compleja, poco clara, con errores de ortografía, desactualizada, o cualquier cosa, haznos saber, para arreglarlo de inmediato (recuerda que los cambios se sincronizan en la nube sin que debas hacer nada).");

                return true;
            case R.id.asVerFuente:
                // The size check guards an empty list; an empty source text shows "Sin
                // Información".
                showAlertDialogVerFuente("Fuente",(indiceTarjeta<lstTarjetasDelDia.size()&&!lstTarjetasDelDia.get(indiceTarjeta).getDsFuente().equals(null)&&!lstTarjetasDelDia.get(indiceTarjeta).getDsFuente().equals(""))?lstTarjetasDelDia.get(indiceTarjeta).getDsFuente():"Sin Información");


                break;
            case android.R.id.home:
                DejarDeEstudiarBackActivity();
                break;

        }



        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the "RTC" tag and sends the report as a GET with a fixed recipient, the head card id
     * and the message. The message is URL-encoded as UTF-8, so its HTML and spaces survive the
     * query string: "<br>" becomes "%3Cbr%3E" and a space becomes "+".
     */
    private void enviarCorreo(String mensaje){

        if (Utilities.isOnline(this)){
            try {
                String url="";
                TipoConsultaServicio="RTC";


                url=cm.linkEnviarSoporte + "?para=soporte@cards.example"
                        +"&idTarjeta="+ lstTarjetasDelDia.get(indiceTarjeta).getIdTarjeta()
                        +"&mensaje="+ URLEncoder.encode(mensaje, "UTF-8");



                jrq= new JsonObjectRequest(Request.Method.GET, url,null,this,this);



                // 20 s timeout, one retry
                jrq.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // The report goes through the same shared queue as the other requests.
                rq= Utilities.obtenerColaPeticiones(this);
                rq.add(jrq);


            }catch(Exception ex){
                progressDialog.dismiss();
                Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }else{
            progressDialog.dismiss();
            Toast.makeText(this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts the list by type for the counter; types other than "NUEVA" and "VISTA" are in neither
     * total. Example: 3 new and 2 seen give "Restantes: 3 nuevas y 2 repasos" with a bold label.
     */
    private void contarTarjetasRestantes() {
        int nuevas=0;
        int vistas=0;

        for (int i=0;i<lstTarjetasDelDia.size();i++){
            String tipoTarjeta=lstTarjetasDelDia.get(i).getTipoTarjeta();
            if (tipoTarjeta.equals("NUEVA")){
                nuevas+=1;
            } else if (tipoTarjeta.equals("VISTA")){
                vistas+=1;
            }

        }

        String textoHTML="<b>Restantes: </b>"+nuevas+" nuevas y "+vistas+" repasos";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtTarjetasRestantes.setText(Html.fromHtml(textoHTML, Html.FROM_HTML_MODE_COMPACT));
        } else {
            txtTarjetasRestantes.setText(Html.fromHtml(textoHTML));
        }

    }

    /**
     * Sets the "OTR" tag before the connection check and shows the dialog; the offline branch
     * dismisses it, otherwise onResponse does. The GET carries user, deck id and accion=OTR.
     */
    private void consultarTarjetasServicio(int idPaquete){
        String url = "";
        TipoConsultaServicio = "OTR";

        progressDialog.setMessage("Verificando si hay repasos para hoy mismo.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        if (Utilities.isOnline(this)) {
            try {
                url=cm.linkTarjetas + "?usuario=" + clUsuario + "&paquete=" + idPaquete +"&accion="+TipoConsultaServicio;
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                rq = Utilities.obtenerColaPeticiones(this);
                rq.add(jrq);
            }catch(Exception ex){
                Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(EstudiarActivity.this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

    }

    private void verificarTarjetaEnRealm(int idTarjeta){
        //Verificamos que no se duplique la tarjeta al momento de buscar repasos de hoy. Verificar primero en Realm y después en array List

        //Verificar en Realm
        RealmResults<TarjetasDelDia> rrTarjetasDia=realm.where(TarjetasDelDia.class).findAll();
        int i;
        // Deletes every stored row with this id, each in its own transaction.
        for (i=0;i<rrTarjetasDia.size();i++){
           if (rrTarjetasDia.get(i).getIdTarjeta()==idTarjeta){
               TarjetasDelDia tarjetasDia=rrTarjetasDia.get(i);

               realm.beginTransaction();
               tarjetasDia.deleteFromRealm();
               realm.commitTransaction();
           }
        }

        while (i<lstTarjetasDelDia.size()){
            if (rrTarjetasDia.get(i).getIdTarjeta()==idTarjeta){
                TarjetasDelDia tarjetasDia=lstTarjetasDelDia.get(i);

                realm.beginTransaction();
                lstTarjetasDelDia.remove(tarjetasDia);
                realm.commitTransaction();
            }
        }

    }

    private void eliminarTarjetasNuevasVistas(String tipoTarjeta){
        //Borra las tarjetas del paquete con el tipo indicado, primero en Realm y después en array List

        //Borrar en Realm
        RealmResults<TarjetasDelDia> rrTarjetasDia=realm.where(TarjetasDelDia.class).findAll();

        if (rrTarjetasDia.size()>0){
            // Deletes this deck's stored rows of the given type, one transaction per row.
            for (int i=0;i<rrTarjetasDia.size();i++){
                if (rrTarjetasDia.get(i).getIdPaquete()==paquete &&
                        rrTarjetasDia.get(i).getTipoTarjeta().equals(tipoTarjeta)){
                    TarjetasDelDia tarjetasDia=rrTarjetasDia.get(i);

                    realm.beginTransaction();
                    tarjetasDia.deleteFromRealm();
                    realm.commitTransaction();

                }

            }
        }

        //Se comienza a leer en la lista y como vamos borrando, siempre va a ser la posicion 0
        if (lstTarjetasDelDia.size()>0){
            while(lstTarjetasDelDia.size()>0){
                if (rrTarjetasDia.get(0).getIdPaquete()==paquete &&
                        lstTarjetasDelDia.get(0).getTipoTarjeta().equals(tipoTarjeta)){
                    TarjetasDelDia tarjetaTemporal = lstTarjetasDelDia.get(0);

                    realm.beginTransaction();
                    lstTarjetasDelDia.remove(tarjetaTemporal);
                    realm.commitTransaction();
                }

            }
        }


    }

}
