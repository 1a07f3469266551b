/*
 * Shows an about screen with the installed app's version code and name and an environment label
 * from Common.AMBIENTE, and opens external pages or an email composer when the icons are tapped.
 * Each icon's click handler passes a short key to irASitio, which maps it either to a view intent
 * for a web address or, for the support-mail icon, to openMail. The fragment opts into the options
 * menu so that it can hide the card-reload item while it is shown.
 */
package com.valrarel.appmemodi;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class acercaDeFragment extends Fragment{

    View view;

    ImageView img_twitter;
    ImageView img_facebook;
    ImageView img_instagram;
    ImageView img_soporteMail;
    ImageView img_web;
    TextView txtVersionApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_acerca_de, container, false);

        img_twitter = view.findViewById(R.id.img_twitter);
        img_facebook = view.findViewById(R.id.img_facebook);
        img_instagram = view.findViewById(R.id.img_instagram);
        img_soporteMail = view.findViewById(R.id.img_valrarel_gmail);
        img_web = view.findViewById(R.id.img_valrarel_web);
        txtVersionApp = view.findViewById(R.id.txtVersionApp);

        img_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irASitio("TW");
            }
        });

        img_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irASitio("FB");
            }
        });

        img_instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irASitio("INS");
            }
        });

        img_soporteMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irASitio("GMAIL");
            }
        });

        img_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irASitio("SITIOWEB");
            }
        });

        try {
            // getPackageInfo throws NameNotFoundException for an unknown package; that case and
            // any other failure are shown in a toast, and the version text is left unset.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionCode = String.valueOf(packageInfo.versionCode);
            String versionName = String.valueOf(packageInfo.versionName);
            String ambiente = Common.AMBIENTE == "PR" ? "" : " Ambiente : " + Common.AMBIENTE;
            // Example: version code 12 and name 1.3 produce "Version: 12 Version name;1.3",
            // followed by the environment suffix when there is one.
            txtVersionApp.setText("Version: " + versionCode + " Version name;" + versionName + ambiente);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * A key that matches no case does nothing.
     */
    private void irASitio(String sitio) {
        switch (sitio) {
            case "TW":
                sitio("https://twitter.com/exampleapp");
                break;

            case "FB":
                sitio("https://www.facebook.com/exampleapp");
                break;

            case  "INS":
                sitio("https://www.instagram.com/exampleapp/");
                break;

            case "GMAIL":
                openMail();
                break;

            case "SITIOWEB":
                sitio("http://www.exampleapp.example");
                break;
        }
    }

    /**
     * An app able to view the address must exist; otherwise startActivity throws
     * ActivityNotFoundException, which this method does not catch.
     */
    public void sitio(String site) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(site));
        startActivity(intent);
    }

    public void openMail(){
        // ACTION_SENDTO with a mailto URI limits the choices to email apps; the subject is
        // prefilled, and the chooser is always shown.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","soporte@exampleapp.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Soporte Valrarel");
        startActivity(Intent.createChooser(emailIntent, "Enviar email"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu would never run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the item is missing, so this line needs the host menu to
        // contain recargarTarjetas.
        menu.findItem(R.id.recargarTarjetas).setVisible(false);
    }
}
