/*
 * Shows the host activity's device list in a list view and redraws it when hosting code calls
 * refresh. The adapter is built in onActivityCreated, not in the constructor, because it needs
 * both the host activity and the inflated view. A tap reads the tapped entity's address and looks
 * the device up again in DeviceRepository by that address; it makes that lookup result current and
 * only then starts SetupActivity.
 */
package com.lanretra.syzygysubcontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.SetupActivity;
import com.lanretra.syzygysubcontrol.activity.BaseDiscoveryActivity;
import com.lanretra.syzygysubcontrol.adapter.SubwooferListAdapter;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;

/**
 * Lists the connected subwoofers of the discovery screen; a tapped one becomes the current device
 * and opens its setup.
 */
public class DiscoveryFragment extends Fragment {

    SubwooferListAdapter adapter;


    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay even though newInstance is the normal entry point.
     */
    public DiscoveryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DiscoveryFragment.
     */
    public static DiscoveryFragment newInstance() {
        return new DiscoveryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discovery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs the host to extend BaseDiscoveryActivity, or it throws
        // ClassCastException; the adapter is handed the host's device list rather than a copy made
        // here.
        adapter = new SubwooferListAdapter(((BaseDiscoveryActivity) getActivity()).getDevices(), getActivity());
        ListView list = getView().findViewById(R.id.subwoofer_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceRepository repository = DeviceRepository.getInstance(getActivity());
                DeviceEntity entity = (DeviceEntity) adapter.getItem(position);
                // The current device is the entity the repository returns for that address, not
                // the adapter's own item object.
                repository.setCurrentDevice(repository.findDeviceByAddress(entity.getAddress()));
                startActivity(new Intent(getActivity(), SetupActivity.class));
            }
        });
    }

    public void refresh() {
        // The adapter is null until onActivityCreated has run, so an earlier refresh does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
