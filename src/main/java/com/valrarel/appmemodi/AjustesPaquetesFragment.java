/*
 * Lists every PaquetePorUsuario stored in the default Realm, one row each, through
 * MyAdapterAjustes with the listview_ajustes_paquete row layout. It also hides the
 * recargarTarjetas item of the host menu while this screen is shown.
 */
package com.valrarel.appmemodi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valrarel.appmemodi.adapters.MyAdapterAjustes;
import com.valrarel.appmemodi.models.PaquetePorUsuario;

import io.realm.Realm;

/**
 * Preferencias de estudio: una fila por paquete con las tarjetas y repasos por dia.
 */
public class AjustesPaquetesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ajustes_paquetes, container, false);
        ListView lvAjustesPaquetes = view.findViewById(R.id.lvAjustesPaquetes);
        Realm realm = Realm.getDefaultInstance();
        // findAll has no filter, so every stored package gets a row, and an empty store gives an
        // empty list.
        lvAjustesPaquetes.setAdapter(new MyAdapterAjustes(getContext(), R.layout.listview_ajustes_paquete, realm.where(PaquetePorUsuario.class).findAll()));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host would not call onPrepareOptionsMenu on the fragment, and the
        // item below would stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item is only hidden, not removed. The menu must already contain recargarTarjetas for
        // findItem to find it.
        menu.findItem(R.id.recargarTarjetas).setVisible(false);
    }
}
