/*
 * Hosts the start flow: it puts the login-or-register choice fragment into the
 * escenarioComienzaAhora container, which the login and registration fragments later replace.
 */
package com.valrarel.appmemodi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class ComienzaAhoraContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comienza_ahora_content);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentEleccionIR fragmentEleccionIR = new FragmentEleccionIR();

        fragmentManager.beginTransaction()
                .replace(R.id.escenarioComienzaAhora, fragmentEleccionIR)
                .addToBackStack(null)
                .commit();
        setTitle(R.string.Inicio);
    }

    @Override
    public void onBackPressed() {
        // Back never pops the fragment stack here. The whole task moves to the background instead.
        moveTaskToBack(true);
    }
}
