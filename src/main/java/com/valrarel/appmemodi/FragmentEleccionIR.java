/*
 * First screen of the start flow, offering login or registration. Each button replaces the
 * fragment in escenarioComienzaAhora through the activity's fragment manager and adds the
 * transaction to the back stack. The fragment must therefore be attached to an activity when a
 * button is clicked.
 */
package com.valrarel.appmemodi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class FragmentEleccionIR extends Fragment {
    View view;
    Button btnIniciarSesion;
    Button btnRegistro;
    /**
     * The public no-argument constructor lets the fragment manager recreate this fragment after a
     * configuration change.
     */
    public FragmentEleccionIR() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_eleccion_ir, container, false);
        btnIniciarSesion = view.findViewById(R.id.btnInicioSesionF);
        // Go by the click handler below: whatever its id suggests, this button opens registration.
        btnRegistro = view.findViewById(R.id.btnSesionGoogleF);
        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abrirInicioSesion();
            }
        });
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abrirRegistro();
            }
        });
        return view;
    }

    public void abrirInicioSesion(){
        Bundle objetoEnviar = new Bundle();
        // InicioSesionFragment reads this flag through getArguments() without a null check, so it
        // must always receive a Bundle, as here.
        objetoEnviar.putBoolean("insertConfigOK", true);
        InicioSesionFragment inicioSesion = new InicioSesionFragment();
        inicioSesion.setArguments(objetoEnviar);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.entrar_por_derecha,R.anim.entrar_ala_derecha,R.anim.entrar_por_derecha,R.anim.entrar_ala_derecha)
                .replace(R.id.escenarioComienzaAhora, inicioSesion)
                .addToBackStack(null)
                .commit();
    }

    public void abrirRegistro(){
        RegistroFragment fragment = new RegistroFragment();
        // Only enter and exit animations are given, so popping back to this screen plays no custom
        // animation. abrirInicioSesion sets all four.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.entrar_por_derecha,R.anim.entrar_por_derecha)
                .replace(R.id.escenarioComienzaAhora, fragment)
                .addToBackStack(null)
                .commit();
    }
}
