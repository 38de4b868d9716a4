/*
 * Binds a JSONArray of device records to RecyclerView rows of item_device. onCreateViewHolder
 * inflates a row, and its ViewHolder looks up the four views once; onBindViewHolder fills the
 * three labels with optString, so missing keys show blank, and wires the remove icon to the record
 * bound at that moment.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortarel.app.Interface.DeviceInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the user's tagged devices (model, platform, location). The remove button hands the tag's
 * "id" to DeviceInterface, which asks the server to drop it and reloads the list.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    Context context;
    JSONArray jsonArray;
    DeviceInterface deviceInterface;
    Utility utility;

    public DeviceAdapter(Context context, JSONArray jsonArray, DeviceInterface deviceInterface) {
        this.context = context;
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
        this.deviceInterface = deviceInterface;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates against parent with attachToRoot false, so the row gets the RecyclerView's
        // layout parameters while the RecyclerView attaches it itself.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new ViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Final so the click listener below can capture this row's record.
        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        utility.setFonts(new View[]{holder.tvModel, holder.tvPlatform, holder.tvLocation});

        holder.tvModel.setText(jsonObject.optString("deviceModel"));
        holder.tvPlatform.setText(jsonObject.optString("devicePlatform"));
        holder.tvLocation.setText(jsonObject.optString("deviceLocation"));

        // Set again on every bind, replacing the listener from the holder's previous item, so a
        // recycled row always removes the record it now shows.
        holder.ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceInterface.removeDevice(jsonObject.optString("id"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    /**
     * Holds the row's views, found once per created row instead of on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvModel, tvPlatform, tvLocation;
        ImageView ivRemove;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvModel = itemView.findViewById(R.id.tv_model);
            tvPlatform = itemView.findViewById(R.id.tv_platform);
            tvLocation = itemView.findViewById(R.id.tv_location);
            ivRemove = itemView.findViewById(R.id.iv_remove);
        }
    }

    /**
     * Ids are positions and carry no meaning across changes to the array.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
