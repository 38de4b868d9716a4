/*
 * Fetches the push notifications for the logged-in user on this device and shows them in a list.
 * onCreateView inflates the layout and fills in context and utility if they are unset. It then
 * starts one asynchronous request. The callback always hides the progress that getNotification
 * showed. On HTTP 200 it parses the body as a JSON array and hands it to InboxAdapter; any other
 * status shows the code in a dialog.
 */
package com.nortarel.app.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortarel.app.Adapter.InboxAdapter;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the logged-in user's push notifications for this device. onCreateView relies on context
 * and utility, which the Context constructor sets; a fragment the system recreates through the
 * no-argument constructor takes them from its activity.
 */
public class Inbox extends Fragment {

    Context context;
    /**
     * Created along with the fragment from the client that getBaseClient returns; getNotification
     * sends its request through it.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);
    Utility utility;

    ListView lvInbox;
    InboxAdapter inboxAdapter;

    public Inbox(){}

    @SuppressLint("ValidFragment")
    public Inbox(Context context){
        this.context = context;
        utility = new Utility(this.context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the no-argument constructor leaves context null; without this step utility stays
        // null and getNotification throws at its first line.
        if (context == null) {
            context = getActivity();
            utility = new Utility(context);
        }
        View view = inflater.inflate(R.layout.fragment_inbox, null);
        lvInbox = view.findViewById(R.id.lv_inbox);

        // Runs on every view creation, so each time the view is recreated the list is fetched
        // again.
        getNotification();
        return view;
    }

    private void getNotification(){
        utility.showProgress(true);
        // The request is keyed by the user id and by the "Id" entry of the device info.
        apiInterface.getPushNotification(utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                // isSuccessful accepts any 2xx, but only 200 is parsed; a 204, for example, shows
                // "Error 204" in the dialog.
                if (response.isSuccessful() && response.code() == 200){
                    try{
                        // The body must be a top-level JSON array; an object or an empty body
                        // throws here, only a log line results, and the list gets no adapter.
                        JSONArray json = new JSONArray(response.body().string());
                        inboxAdapter = new InboxAdapter(context, json);
                        lvInbox.setAdapter(inboxAdapter);

                    }catch (Exception e){
                        utility.logger(e.toString());
                    }
                }else {
                    utility.showDialog("Error "+response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged; the progress disappears and the user sees no
                // message.
                utility.hideProgress();
                utility.logger(t.toString());
            }
        });
    }
}
