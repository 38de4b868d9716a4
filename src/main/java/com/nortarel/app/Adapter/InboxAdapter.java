/*
 * Binds the notification array to item_inbox rows and reacts to two taps on each row, both of
 * which call the server through a Retrofit interface created with the adapter. Calls go out with
 * the logged-in user id, the "Id" entry of the device info and the notification's own id.
 * seenNotification and deleteNotification share one pattern: show progress, enqueue, hide progress
 * on any outcome, treat a body code of 318 as a logout, and otherwise change the JSONObject or the
 * array in place and redraw. HTTP errors and parse failures are only logged, so the row stays as
 * it was.
 */
package com.nortarel.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter over the user's push notifications (a top-level JSONArray). Unseen entries
 * ("seenStatus" "0") show a marker and a bold title. Tapping an unseen entry marks it seen on the
 * server; the remove icon deletes it. Both tell HomeActivity ("refresh.inbox") to recount its
 * badge.
 */
public class InboxAdapter extends BaseAdapter
{
    Context context;
    /**
     * Changed in place by the seen and delete calls; it is the very array passed to the
     * constructor, not a copy.
     */
    JSONArray jsonArray;
    Utility utility;
    /**
     * Created when the adapter is built and reused for every seen and delete call.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);

    public InboxAdapter(Context context, JSONArray jsonArray)
    {
        this.context = context;
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount()
    {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View holder = view;
        if (holder == null)
        {
            LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = layoutInflator.inflate(R.layout.item_inbox, null);
        }

        final JSONObject jsonObject = jsonArray.optJSONObject(position);
        LinearLayout llInbox = (LinearLayout) holder.findViewById(R.id.ll_inbox);
        View vUnseen = holder.findViewById(R.id.v_unseen);
        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) holder.findViewById(R.id.tv_message);
        TextView tvDate = (TextView) holder.findViewById(R.id.tv_date);
        ImageView ivDelete = (ImageView) holder.findViewById(R.id.iv_delete);
        utility.setFonts(new View[]{tvTitle, tvMessage, tvDate});

        tvTitle.setText(jsonObject.optString("name"));
        tvMessage.setText(jsonObject.optString("desc"));
        tvDate.setText(jsonObject.optString("date"));

        // Only an exact "0" counts as unseen; a missing field reads as an empty string and so
        // draws the row as seen.
        final boolean unseen = jsonObject.optString("seenStatus").equals("0");
        // INVISIBLE rather than GONE keeps the marker's space, so seen and unseen rows keep the
        // same layout.
        vUnseen.setVisibility(unseen ? View.VISIBLE : View.INVISIBLE);
        tvTitle.setTypeface(tvTitle.getTypeface(), unseen ? Typeface.BOLD : Typeface.NORMAL);

        llInbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked when tapped, not from the unseen flag above, so a row already marked
                // seen by an earlier tap sends no second request.
                if (jsonObject.optString("seenStatus").equals("0"))
                {
                    seenNotification(jsonObject);
                }
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteNotification(jsonObject);
            }
        });
        return holder;
    }

    /**
     * Marks one notification seen. On success the row loses its unseen marker and the inbox badge
     * is recounted.
     */
    private void seenNotification(final JSONObject notification)
    {
        utility.showProgress(false);
        apiInterface.seenPushNotification(utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"),
                notification.optString("id")).enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200)
                {
                    try
                    {
                        JSONObject object = new JSONObject(response.body().string());
                        if (object.optInt("code") == 318)
                        {
                            utility.logOutAndClear();
                        }
                        else
                        {
                            // Writes into the same JSONObject held by jsonArray, so the redraw
                            // below finds seenStatus "1" and drops the marker and bold title.
                            notification.put("seenStatus", "1");
                            notifyDataSetChanged();
                            // Sent only after the local change; a 318 logout, a non-200 reply or a
                            // failed request sends nothing.
                            context.sendBroadcast(new Intent("refresh.inbox"));
                        }
                    }
                    catch (Exception e)
                    {
                        utility.logger(e.toString());
                    }
                }
                else
                {
                    // A non-200 reply is only logged; the row and the badge stay unchanged.
                    utility.logger(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // Progress is hidden on a network failure just as on a response, before logging.
                utility.hideProgress();
                utility.logger(t.toString());
            }
        });
    }

    /**
     * Deletes one notification. On success the row is removed, the server's message is shown and
     * the inbox badge is recounted.
     */
    private void deleteNotification(final JSONObject notification)
    {
        utility.showProgress(false);
        apiInterface.deletePushNotification(utility.getLoggedInUser().getId(), utility.getDeviceInfo().get("Id"),
                notification.optString("id")).enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                utility.hideProgress();
                if (response.isSuccessful() && response.code() == 200)
                {
                    try
                    {
                        JSONObject object = new JSONObject(response.body().string());
                        if (object.optInt("code") == 318)
                        {
                            utility.logOutAndClear();
                        }
                        else
                        {
                            // Searches by object identity (==), not by content: the row's captured
                            // JSONObject is the very element stored in the array, so this finds
                            // its current index even after earlier deletes have shifted positions.
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                if (jsonArray.optJSONObject(i) == notification)
                                {
                                    jsonArray.remove(i);
                                    // Stops at the first match; if the element is no longer in the
                                    // array, nothing is removed, but the list still redraws and
                                    // the toast still shows.
                                    break;
                                }
                            }
                            notifyDataSetChanged();
                            // The toast text is whatever the body's "message" key holds, empty
                            // when the key is absent.
                            utility.showToast(object.optString("message"));
                            context.sendBroadcast(new Intent("refresh.inbox"));
                        }
                    }
                    catch (Exception e)
                    {
                        utility.logger(e.toString());
                    }
                }
                else
                {
                    // As with marking seen, a non-200 reply leaves the row in place and is only
                    // logged.
                    utility.logger(String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                utility.hideProgress();
                utility.logger(t.toString());
            }
        });
    }
}
