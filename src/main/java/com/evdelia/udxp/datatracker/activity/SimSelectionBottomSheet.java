/*
 * A bottom sheet lists the entries of UsageSettings' package-name list and returns the chosen
 * string to the host through SimSelectedListener. Tapping a row reports that entry and dismisses
 * the sheet. Cancelling reports the first entry, so the host gets a value either way. The host
 * must implement SimSelectedListener, which onAttach enforces. The listener is cleared on detach,
 * and the callbacks check it for null before use.
 */
package com.evdelia.udxp.datatracker.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdelia.udxp.datatracker.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import usage.UsageSettings;

public class SimSelectionBottomSheet extends BottomSheetDialogFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
    private SimSelectedListener listener;
    private ListView listView;
    /**
     * A raw adapter over the package-name list, so each row shows its entry's toString() in
     * R.layout.simple_list.
     */
    private ArrayAdapter adapter;
    public static SimSelectionBottomSheet newInstance() {
        return new SimSelectionBottomSheet();
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SimSelectedListener) {
            listener = (SimSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SimSelectedListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // A cancel by back press or outside tap falls back to the first entry, so the list needs
        // at least one string entry whenever the sheet can be cancelled.
        if(listener != null)
            listener.onSimSelected((String) UsageSettings.getInstance().getPackageNames().get(0));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sim_selection_bottomsheet_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry is cast to String, so every list item must be a String.
        String sim = (String)parent.getItemAtPosition(position);
        if(listener != null)
            listener.onSimSelected(sim);
        dismiss();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String sim = (String)parent.getItemAtPosition(position);
        if(position > 0) {
            if (listener != null)
                listener.onSimSelected(sim);
            dismiss();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.simListView);
        listView.setOnItemClickListener(this);
        // The adapter is rebuilt from the current list each time the view is created, so it shows
        // the list as it stands when the sheet opens.
        adapter = new ArrayAdapter(getContext(), R.layout.simple_list, UsageSettings.getInstance().getPackageNames());
        listView.setAdapter(adapter);
        String simDescription  = null;
        // Without an app name, "This app" is put into the description.
        if (!TextUtils.isEmpty(UsageSettings.getInstance().getAppName())) {
            simDescription = String.format(getString(R.string.sim_description), UsageSettings.getInstance().getAppName());
        } else {
           simDescription = String.format(getString(R.string.sim_description), "This app");
        }
        ((TextView) view.findViewById(R.id.sim_selection_message)).setText(simDescription);
    }

    /**
     * Package-private, so only a host in this package can implement it.
     */
    interface SimSelectedListener {
        void onSimSelected(String sim);
    }

}
