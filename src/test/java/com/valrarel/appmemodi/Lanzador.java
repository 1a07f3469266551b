/*
 * Runs the app's launch screen under Robolectric outside any test suite and prints what it shows.
 * main hands the nested Pantalla class to JUnitCore. mostrar starts an in-process backend only
 * when the "servidor" system property is empty, and puts that backend's URL in the property. It
 * then builds MainActivity and walks its view tree, printing each visible non-empty text. The
 * process exits with 0 only when the run succeeded, and with 1 otherwise.
 */
package com.valrarel.appmemodi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

/**
 * Abre la app en su anfitrion (Robolectric): inicia el backend de prueba en el proceso salvo que se de
 * la propiedad "servidor", lanza MainActivity y muestra lo que la pantalla tiene.
 */
public class Lanzador {

    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner on Pantalla set up the simulated
        // Android environment before mostrar executes.
        Result resultado = new JUnitCore().run(Pantalla.class);
        // Full stack traces of the failures go to stderr, and the exit status below then reports
        // them as 1.
        resultado.getFailures().forEach(falla -> System.err.println(falla.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Pantalla {

        @Test
        public void mostrar() {
            Servidor servidor = null;
            if (System.getProperty("servidor", "").isEmpty()) {
                // A backend is started here only when no address was passed in; a given address is
                // left as it is, and only a backend started here is stopped at the end.
                servidor = Servidor.iniciar(0);
                System.setProperty("servidor", servidor.url());
            }
            // setup() drives the activity through create, start, resume and visible, so its views
            // exist and are attached before the tree is printed.
            Activity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== " + actividad.getTitle() + " (" + actividad.getLocalClassName() + ")");
            imprimir(actividad.getWindow().getDecorView());
            if (servidor != null) {
                servidor.detener();
            }
        }

        private static void imprimir(View vista) {
            // Returning early also skips the whole subtree, because no child of a view that is not
            // shown is itself shown.
            if (!vista.isShown()) {
                return;
            }
            // Any TextView subclass counts, for example Button or EditText, and the simple class
            // name in brackets tells which kind produced the line.
            if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
                System.out.println("[" + vista.getClass().getSimpleName() + "] " + ((TextView) vista).getText());
            }
            if (vista instanceof ViewGroup) {
                // Children are visited depth-first in index order, so the output follows the
                // layout order.
                for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                    imprimir(((ViewGroup) vista).getChildAt(i));
                }
            }
        }
    }
}
