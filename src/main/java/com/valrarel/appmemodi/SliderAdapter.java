/*
 * Feeds a ViewPager with seven onboarding slides, building each page from the same index in three
 * parallel arrays: an image resource, a heading and an HTML-formatted description. instantiateItem
 * inflates each page when it is needed and destroyItem removes it. The page key returned is the
 * inflated view itself, which isViewFromObject compares by identity. Only the last slide shows its
 * continue button.
 */
package com.valrarel.appmemodi;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public class SliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;

    /**
     * All three arrays must keep the same length and order. getCount uses slide_headings.length,
     * so a shorter image or description array would throw ArrayIndexOutOfBoundsException in
     * instantiateItem.
     */
    public int[] slide_images ={
            R.mipmap.icono,
            R.mipmap.dos,
            R.mipmap.tres,
            R.mipmap.seis,
            R.mipmap.cuatro,
            R.mipmap.cinco,
            R.mipmap.siete
    };

    public String[] slide_headings = {
            "Valrarel",
            "Toda Medicina",
            "Información de alto nivel",
            "Confiable y siempre al día",
            "Estudia donde sea",
            "Repetición espaciada",
            "El objetivo final"
    };

    /**
     * The descriptions contain <br> and <b> tags, which Html.fromHtml turns into line breaks and
     * bold text.
     */
    public String[] slide_descs={
            "La mejor manera para repasar y aprender la Medicina para siempre, gracias a los algoritmos de  repetición espaciada. Pensado por un médico, para mejorar el aprendizaje y la vida de otros médicos.",

            "Con +2,500 puntos clave, de +800 temas de Medicina, de todas las especialidades. <br> Cada enfermedad contiene: definición, epidemiología, factores de riesgo, etiología, patogenia, clínica, exploración física, diagnóstico, diagnóstico diferencial, tratamiento, complicaciones y prevención.<br> (Lista de temas dentro de la app). Y si además, vas a presentar el ENARM en México, tenemos algo especial para ti, basado en las Guías de Práctica Clínica.",

            "Puntos clave del más alto nivel, sin  dejar de ser fáciles de leer y  aprender. <br> Con formato 100% prácticas y en un formato llamativo.",

            "Cada punto de información contiene la fuente; obtenida de los mejores Journals y más actuales artículos. Traducidas al español.<br> Gracias a la base de datos en la nube, todo está actualizado, siempre.",

            "Estudia como nunca lo has hecho; aprende como nunca lo creíste. <br> Aprovecha el tiempo donde sea, miestras esperas tu café, en 5 minutos libres de guardia, en el gimnasio o en el hospital. Valrarel está diseñado para ser práctico.",

            "El cerebro humano está hecho para olvidar. Pero el algoritmo de repetición espaciada se encarga de que no olvides nada. <br> Probablemente si leíste algo hace 1  semana no lo recuerdas todo. ¿Y hace  3 meses? ¿Hace 6 meses? <br> No más, no olvides nunca.",

            "Nuestro objetivo es simple: que repases, aprendas y <b>recuerdes</b> toda la Medicina.<br> Sólo elige en cuántos meses quieres terminar (durante el internado, antes del ENARM, para un examen), el algoritmo hará lo demás. "
    };

    /**
     * Leaves context null, and instantiateItem calls getSystemService on it, so only the Context
     * constructor gives a working adapter.
     */
    public SliderAdapter() {
    }

    public SliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return slide_headings.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the page view as its key.
        return view == object;
    }


    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slide_como_funciona, container, false);
        ImageView slideImageView = view.findViewById(R.id.imageView);
        TextView slideHeading = view.findViewById(R.id.txtTexto1);
        TextView slideDesc = view.findViewById(R.id.txtTexto2);
        slideImageView.setImageResource(slide_images[position]);
        slideHeading.setText(slide_headings[position]);
        // The two-argument fromHtml exists only from API 24 (N), so older devices use the
        // single-argument form; the two mode flags are combined with a bitwise OR.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            slideDesc.setText(Html.fromHtml(slide_descs[position], Html.FROM_HTML_MODE_LEGACY | Html.FROM_HTML_MODE_COMPACT));
        }
        else{
            slideDesc.setText(Html.fromHtml(slide_descs[position]));
        }

        // Only the last slide shows the continue button
        Button btnContinuar = view.findViewById(R.id.btnContinuar);
        // Each page is freshly inflated, so the button is hidden first and shown again only for
        // the final index. With seven headings that index is 6. INVISIBLE keeps the button's
        // space, so every slide keeps the same layout.
        btnContinuar.setVisibility(View.INVISIBLE);
        if(position == slide_headings.length-1){
            btnContinuar.setVisibility(View.VISIBLE);
            if (btnContinuar.getVisibility() == View.VISIBLE){
                btnContinuar.setEnabled(true);
            }
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires the root of slide_como_funciona to be a RelativeLayout; any other root
        // type would throw ClassCastException here.
        container.removeView((RelativeLayout) object);
    }


}
