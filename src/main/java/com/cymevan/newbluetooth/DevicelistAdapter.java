/*
 * Binds a list of BluetoothDevice objects to a RecyclerView, one TextView row per device showing
 * its name. Tapping a row passes that row's device to Callback.makeBond. The list is kept by
 * reference and not copied, so whoever changes it must also notify this adapter.
 */
package com.cymevan.newbluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one row per found device with its name; tapping a row hands the device to the callback.
 */
public class DevicelistAdapter extends RecyclerView.Adapter<DevicelistAdapter.ViewHolder> {
    ArrayList<BluetoothDevice> list;
    Callback callback;

    public DevicelistAdapter(ArrayList<BluetoothDevice> list, Callback callback) {
        this.list = list;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast needs the root view of device_item to be a TextView; any other root type throws
        // ClassCastException here.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final BluetoothDevice bluetoothDevice = list.get(position);
        holder.name.setText(bluetoothDevice.getName());
        // A new listener is set on every bind, so a recycled row always reports the device it
        // currently shows, not the one it was first made for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.makeBond(bluetoothDevice);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count always follows the list's current size, so changes to the list show only
        // after the adapter is notified.
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
