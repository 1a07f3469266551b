/*
 * Robolectric tests of app start-up. With no saved user, MainActivity shows the welcome screen.
 * Its how-it-works button opens a seven-page slider with one highlighted dot per page, and the
 * last page leads to the choice between logging in and registering. With a user saved by an
 * earlier login, MainActivity opens PrincipalActivity directly and finishes. The helpers find the
 * highlighted dot by colour and find an already-built page by its title.
 */
package com.valrarel.appmemodi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BienvenidaTest extends PruebaBase {

    @Test
    public void sinUsuarioMuestraLaBienvenidaYComoFuncionaLlevaAElegirEntreEntrarORegistrarse() {
        MainActivity bienvenida = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button comoFunciona = bienvenida.findViewById(R.id.btnComoFunciona);
        assertEquals("¿Cómo funciona?", comoFunciona.getText().toString());

        comoFunciona.performClick();
        SliderComoFunciona slider = siguiente(bienvenida, SliderComoFunciona.class);
        ViewPager paginas = slider.findViewById(R.id.slideViewPager);
        LinearLayout puntos = slider.findViewById(R.id.dotsLayout);
        assertEquals(7, paginas.getAdapter().getCount());
        assertEquals(0, puntoMarcado(puntos));
        // The jump has no animation, and the looper is idled so the page-change listener has
        // recoloured the dots before they are checked.
        paginas.setCurrentItem(3, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, puntoMarcado(puntos));
        paginas.setCurrentItem(6, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(6, puntoMarcado(puntos));

        // pagina searches only the pages the ViewPager has already created as children. After the
        // jump to page 6, the last page is among them.
        Button continuar = pagina(paginas, "El objetivo final").findViewById(R.id.btnContinuar);
        assertEquals(View.VISIBLE, continuar.getVisibility());
        continuar.performClick();
        ComienzaAhoraContentActivity comienza = siguiente(slider, ComienzaAhoraContentActivity.class);
        assertEquals("Iniciar sesión", ((Button) comienza.findViewById(R.id.btnInicioSesionF)).getText().toString());
        assertEquals("Registrarse", ((Button) comienza.findViewById(R.id.btnSesionGoogleF)).getText().toString());
    }

    @Test
    public void conUnUsuarioGuardadoAbreDirectoLaPantallaPrincipal() throws Exception {
        entrar("ana@correo.example");

        MainActivity inicio = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrincipalActivity principal = siguiente(inicio, PrincipalActivity.class);
        // isFinishing shows that MainActivity closed itself after starting the main screen, so it
        // does not stay in the back stack.
        assertTrue(inicio.isFinishing());
        NavigationView menu = principal.findViewById(R.id.nav_view);
        assertEquals("Ana Lopez", ((TextView) menu.getHeaderView(0).findViewById(R.id.NombreEncabezadoMenu)).getText().toString());
    }

    /** El indice del unico punto morado (el de la pagina que se ve). */
    private static int puntoMarcado(LinearLayout puntos) {
        // There must be seven dots, one per page. Any other count fails here before colours are
        // compared.
        assertEquals(7, puntos.getChildCount());
        // Both sides read the same colour resource, so the comparison is exact. marcado starts at
        // -1 and stays -1 if no dot is purple.
        int morado = ContextCompat.getColor(puntos.getContext(), R.color.purple), marcado = -1;
        for (int i = 0; i < puntos.getChildCount(); i++) {
            // A second purple dot trips the inner assert, because marcado is no longer -1 by then.
            if (((TextView) puntos.getChildAt(i)).getCurrentTextColor() == morado) {
                assertEquals("Mas de un punto marcado", -1, marcado);
                marcado = i;
            }
        }
        return marcado;
    }

    /** La pagina ya creada del ViewPager con ese titulo. */
    private static View pagina(ViewPager paginas, String titulo) {
        for (int i = 0; i < paginas.getChildCount(); i++) {
            View pagina = paginas.getChildAt(i);
            if (titulo.equals(((TextView) pagina.findViewById(R.id.txtTexto1)).getText().toString())) {
                return pagina;
            }
        }
        throw new AssertionError("No hay pagina " + titulo);
    }
}
