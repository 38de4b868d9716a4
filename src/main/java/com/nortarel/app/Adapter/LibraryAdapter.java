/*
 * Binds a JSON array of library products to list rows and drives each product's download, removal
 * and viewing. getView fills each row from the product's JSON, shows a progress, queue or
 * corrupted panel from its "status" field, and wires taps that first read the product's stored
 * status from DB and ignore the tap while it is "download". Confirmed downloads go through
 * downloadFile, which starts DownloadService after a free-space check. Confirmed removals delete
 * the local PDF and its DB row, and opening a downloaded PDF runs OpenFileAsync to decrypt it off
 * the main thread before launching the PDF viewer. refreshToken and getPurchasedProductById chain
 * network calls over the shared apiInterface and authenticationMain: a refreshed token is stored,
 * reloaded and used to fetch a product, whose result is shown in showDownloadDialog.
 */
package com.nortarel.app.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.squareup.picasso.Picasso;
import com.nortarel.app.Activity.CustomPdfActiviy;
import com.nortarel.app.Activity.MainActivity;
import com.nortarel.app.Database.DB;
import com.nortarel.app.Http.BaseApiClient;
import com.nortarel.app.Http.BaseApiInterface;
import com.nortarel.app.Library.Encrypter;
import com.nortarel.app.Library.KeyWord;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;
import com.nortarel.app.R;
import com.nortarel.app.Service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Row adapter whose listeners, dialogs and network callbacks share the same context, DB, utility
 * and token fields.
 */
public class LibraryAdapter extends BaseAdapter {

    /**
     * Used for inflation, dialogs, file paths, preferences and starting activities and services;
     * intents are started on it without FLAG_ACTIVITY_NEW_TASK, which the platform requires when
     * the context is not an activity.
     */
    Context context;
    /**
     * The click handlers open it, read the product status and close it again around each read.
     */
    DB db;
    Utility utility;
    /**
     * Backing data; each element is one product object read by key, such as "id", "name",
     * "images", "publisherName", "filesize", "type", "status", "progress" and "filePath".
     */
    JSONArray jsonArray;
    /**
     * Token pair captured at construction; refreshToken replaces it with the freshly stored value,
     * and getPurchasedProductById sends its access token.
     */
    Authentication authenticationMain;
    /**
     * Logged-in user read once at construction; its id is sent with both API calls.
     */
    User user;
    Encrypter encrypter = new Encrypter();


    /**
     * Retrofit service shared by refreshToken and getPurchasedProductById.
     */
    BaseApiInterface apiInterface = BaseApiClient.getBaseClient().create(BaseApiInterface.class);


    /**
     * Caches the token and user when the adapter is built, so later network calls use these
     * snapshots until refreshToken reloads the token.
     */
    public LibraryAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        db = new DB(this.context);
        utility = new Utility(this.context);
        this.jsonArray = jsonArray;
        authenticationMain = utility.getAccessToken();
        user = utility.getLoggedInUser();


    }

    @Override
    public int getCount() {
        // One row per array element; an empty array yields an empty list.
        return jsonArray.length();
    }

    @Override
    public Object getItem(int i) {
        // optJSONObject returns null for an index out of range or for an element that is not an
        // object.
        return jsonArray.optJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay with a product if the array changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout params declared on the row's root XML
            // element are not applied.
            rowView = layoutInflater.inflate(R.layout.view_library, null);
        } else {
            rowView = view;
        }

        // If the element is not an object this is null, and the calls below throw
        // NullPointerException.
        final JSONObject jsonObject = jsonArray.optJSONObject(i);

        LinearLayout llLibrary = (LinearLayout) rowView.findViewById(R.id.ll_order);
        ImageView ivImage = (ImageView) rowView.findViewById(R.id.iv_image);
        TextView tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
        TextView tvPublisher = (TextView) rowView.findViewById(R.id.tv_publisher_name);
        TextView tvFileSize = (TextView) rowView.findViewById(R.id.tv_file_size);
        ImageView ivAction = (ImageView) rowView.findViewById(R.id.iv_action);
        LinearLayout llDownload = (LinearLayout) rowView.findViewById(R.id.ll_download);
        TextView tvDownload = (TextView) rowView.findViewById(R.id.tv_download);
        TextView tvDownloadName = (TextView) rowView.findViewById(R.id.tv_download_name);
        LinearLayout llCorrupted = (LinearLayout) rowView.findViewById(R.id.ll_corrupted);
        ImageView ivError = (ImageView) rowView.findViewById(R.id.iv_error);
        TextView tvError = (TextView) rowView.findViewById(R.id.tv_error);


        utility.setFonts(tvTitle, tvPublisher, tvFileSize, tvDownload, tvDownloadName);

        // The cover image loads asynchronously from the "images" URL into the row's image view.
        Picasso.with(context)
                .load(jsonObject.optString("images"))
                .into(ivImage);

        tvTitle.setText(utility.makeFirstLetterUpperCase(jsonObject.optString("name")));
        // Publisher shows "N/A" when the field reads as the text "null", which is what optString
        // gives for a JSON null.
        tvPublisher.setText("Publisher: " + (jsonObject.optString("publisherName").equals("null") ?
                "N/A" : utility.makeFirstLetterUpperCase(jsonObject.optString("publisherName"))));
        tvFileSize.setText("Size: " + jsonObject.optString("filesize"));


        // The action icon is shown only for products whose type is "downloadable"; the status
        // switch below sets it again.
        if (jsonObject.optString("type").equals("downloadable")) {
            ivAction.setVisibility(View.VISIBLE);
        } else {
            ivAction.setVisibility(View.GONE);
        }
        // Tapping the action icon offers removal if the PDF is on disk, and a download otherwise.
        ivAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status is read fresh from DB on each tap rather than from the JSON, so a
                // download started after binding is seen.
                db.open();
                // The id must parse as an integer; parseInt throws NumberFormatException
                // otherwise, ending the tap handler.
                String mProductStatus = db.getProductStatus(Integer.parseInt(jsonObject.optString("id")));
                db.close();
                // While the stored status is "download", taps are ignored, so a running download
                // cannot be removed or started again.
                if (!mProductStatus.equals("download")) {
                    if (utility.checkIfFileExists(jsonObject.optString("id"), ".pdf")) {
                        showDialog("Would you like to delete this file?", "remove", jsonObject);
                    } else {
                        showDialog("Would you like to download this file?", "download", jsonObject);
                    }
                }
            }
        });

        // Tapping the row opens a downloaded PDF or offers a download when the file is absent;
        // products that are not downloadable do nothing.
        llLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.open();
                String mProductStatus = db.getProductStatus(Integer.parseInt(jsonObject.optString("id")));
                db.close();
                if (!mProductStatus.equals("download")) {
                    if (jsonObject.optString("type").equals("downloadable")) {
                        if (utility.checkIfFileExists(jsonObject.optString("id"), ".pdf")) {
                            // Logs the page saved under this product id in EPUB_LIST, which is an
                            // empty string when none is stored.
                            utility.logger(getPage(jsonObject.optString("id")));
                            // Example: for id 42 the file is <filesDir>/<download_folder>/42.pdf.
                            String path = new File(context.getFilesDir(), context.getString(R.string.download_folder)).getAbsolutePath();
                            final String localFilePath = path + "/" + jsonObject.optString("id") + ".pdf";
                            try {
                                // Packs the path, extension and product into one object, because
                                // OpenFileAsync reads all three from its first argument.
                                JSONObject jsonObject1 = new JSONObject();
                                jsonObject1.put("localFilePath", localFilePath);
                                jsonObject1.put("fileExt", ".pdf");
                                jsonObject1.put("jsonObject", jsonObject);
                                // Decryption runs on a background thread, and the viewer is
                                // launched when it completes.
                                new OpenFileAsync().execute(jsonObject1);

                            } catch (Exception e) {
                                utility.logger(e.toString());
                            }
                        } else {
                            showDialog("Would you like to download?", "download", jsonObject);
                        }
                    }
                }
            }
        });

        // The JSON "status" chooses which panel is visible: the download panel for "download" and
        // "queue", the error panel for "corrupted", and neither for "complete" or any other value.
        switch (jsonObject.optString("status")) {
            case "complete":
                llDownload.setVisibility(View.GONE);
                llCorrupted.setVisibility(View.GONE);
                ivAction.setVisibility(jsonObject.optString("type").equals("downloadable") ? View.VISIBLE : View.GONE);
                // A PDF on disk shows the remove icon; otherwise the download icon is shown.
                if (utility.checkIfFileExists(jsonObject.optString("id"), ".pdf")) {
                    ivAction.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_remove_file));
                } else {
                    ivAction.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.ic_download_file));
                }
                tvDownloadName.setText("Downloading");
                tvDownload.setText("19%");
                break;
            case "download":
                llDownload.setVisibility(View.VISIBLE);
                llCorrupted.setVisibility(View.GONE);
                ivAction.setVisibility(View.GONE);
                tvDownloadName.setText("Downloading");
                // Progress is shown as given; for example, a "progress" of "45" reads "45%".
                tvDownload.setText(jsonObject.optString("progress") + "%");
                break;
            case "queue":
                llDownload.setVisibility(View.VISIBLE);
                llCorrupted.setVisibility(View.GONE);
                ivAction.setVisibility(View.GONE);
                tvDownloadName.setText("In Queue");
                tvDownload.setText("0%");
                break;

            case "corrupted":
                llDownload.setVisibility(View.GONE);
                llCorrupted.setVisibility(View.VISIBLE);
                ivAction.setVisibility(View.GONE);
                // Tapping the error icon deletes the local PDF and, only if that succeeds, its DB
                // row.
                ivError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (utility.deleteFile(jsonObject.optString("id"), ".pdf")) {
                            db.deleteProduct(Integer.parseInt(jsonObject.optString("id")));
                            utility.logger("Corrupted File Deleted");
                        }
                    }
                });
                break;
            // An unknown or missing status hides both panels and shows the action icon only for
            // downloadable products.
            default:
                llDownload.setVisibility(View.GONE);
                llCorrupted.setVisibility(View.GONE);
                ivAction.setVisibility(jsonObject.optString("type").equals("downloadable") ? View.VISIBLE : View.GONE);
                break;
        }


        return rowView;
    }

    /**
     * Shows a yes/no dialog with no title. Keyword "remove" deletes the file and its DB record,
     * "download" hands the product's name, id and "filePath" to downloadFile, and any other
     * keyword only closes the dialog.
     */
    private void showDialog(String message, final String keyword, final JSONObject jsonObject) {
        HashMap<String, Integer> screenRes = utility.getScreenRes();
        // Unboxing throws NullPointerException if the map has no entry for the key.
        int deviceWidthFromUtility = screenRes.get(KeyWord.SCREEN_WIDTH);
        int deviceHeightFromUtility = screenRes.get(KeyWord.SCREEN_HEIGHT);
        // The dialog is 70% of the screen width, dividing first in integers; for example, 1080 px
        // gives 108 * 7 = 756 px, and 1085 px also gives 756.
        int finalWidth = (deviceWidthFromUtility / 10) * 7;


        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // A transparent window background, so only the dialog layout's own drawing shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_layout);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        Button tvYes = (Button) dialog.findViewById(R.id.tv_yes);
        Button tvNo = (Button) dialog.findViewById(R.id.tv_no);

        utility.setFonts(tvMessage, tvYes, tvNo);

        tvMessage.setText(message);
        tvYes.setText("Yes");
        tvNo.setText("No");

        LinearLayout dialogLayoutSize = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        // The cast holds only while dialog_layout_size sits inside a LinearLayout; otherwise it
        // throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialogLayoutSize.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = finalWidth;
        dialogLayoutSize.setLayoutParams(layoutParams);


        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before acting, so the dialog closes even if the action below fails.
                dialog.dismiss();
                switch (keyword) {
                    case "remove":
                        // The DB row is deleted only after the file is; a failed delete leaves
                        // both in place and shows a toast.
                        if (utility.deleteFile(jsonObject.optString("id"), ".pdf")) {
                            db.open();
                            db.deleteProduct(Integer.parseInt(jsonObject.optString("id")));
                            db.close();
                            utility.showToast("File Removed");
                            // Rebinds all rows, so this product's icon switches back to download.
                            notifyDataSetChanged();
                        } else {
                            utility.showToast("File Not Removed");
                        }
                        break;

                    case "download":
                        String productName = jsonObject.optString("name");
                        String productId = jsonObject.optString("id");
                        String filePath = jsonObject.optString("filePath");
                        downloadFile(productName, productId, filePath);
                        break;
                }
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Not cancelable, so the back key and outside taps do not dismiss it; only Yes or No close
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Decrypts a downloaded PDF off the main thread, then opens it in CustomPdfActiviy; each
     * instance can be executed only once, as AsyncTask requires.
     */
    private class OpenFileAsync extends AsyncTask<JSONObject, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress indicator on the main thread before decryption starts.
            utility.showProgress(false);
        }

        @Override
        protected Void doInBackground(JSONObject... jsons) {
            jsonObject = jsons[0];
            // Decrypts with the app's secret key, the product id and the stored file's path,
            // passing the flag as true.
            encrypter.decryptFile(
                    utility.getSecretKey(),
                    jsonObject.optJSONObject("jsonObject").optString("id"),
                    jsonObject.optString("localFilePath"),
                    true
            );

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            utility.hideProgress();
            // The viewer opens a file in a "cachez" folder beside the download; for example,
            // .../<download_folder>/42.pdf gives .../<download_folder>/cachez/42.pdf.
            final Uri documentUri = Uri.fromFile(new File(new File(jsonObject.optString("localFilePath")).getParent() +
                    File.separator + "cachez/" + jsonObject.optJSONObject("jsonObject").optString("id") + ".pdf"));
            // The viewer shows two pages side by side, scrolls horizontally and is titled with the
            // logged-in user's id. It turns off editing, lists, copy and paste, search, printing,
            // the outline and sharing.
            final PdfActivityConfiguration configuration = new PdfActivityConfiguration.Builder(context)
                    .firstPageAlwaysSingle(true)
                    .restoreLastViewedPage(false)
                    .backgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                    .theme(R.style.MyApp_PSPDFKitTheme)
                    .title(utility.getLoggedInUser().getId())
                    .hideDocumentTitleOverlay()
                    .scrollDirection(PageScrollDirection.HORIZONTAL)
                    .layoutMode(PageLayoutMode.DOUBLE)
                    .disableAnnotationEditing()
                    .disableAnnotationList()
                    .disableBookmarkEditing()
                    .disableBookmarkList()
                    .disableCopyPaste()
                    .disableDocumentEditor()
                    .disableDocumentInfoView()
                    .disableFormEditing()
                    .disableSearch()
                    .disablePrinting()
                    .disableOutline()
                    .setEnabledShareFeatures(ShareFeatures.none())
                    .build();

            // The intent launches CustomPdfActiviy, rather than the library's default viewer
            // activity, with this configuration.
            final Intent intent = PdfActivityIntentBuilder.fromUri(context, documentUri).configuration(configuration)
                    .activityClass(CustomPdfActiviy.class)
                    .build();

            // Start the activity.
            context.startActivity(intent);
        }
    }

    /**
     * A product preview dialog filled from a purchased-product result: cover, name, publisher
     * ("Unknown" when it reads "null") and file size; Yes passes the product to downloadFile.
     */
    private void showDownloadDialog(final JSONObject jsonObject) {
        HashMap<String, Integer> screenRes = utility.getScreenRes();
        int deviceWidthFromUtility = screenRes.get(KeyWord.SCREEN_WIDTH);
        int deviceHeightFromUtility = screenRes.get(KeyWord.SCREEN_HEIGHT);
        // Uses the same 70% width rule as showDialog.
        int finalWidth = (deviceWidthFromUtility / 10) * 7;


        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_download);

        ImageView ivImage = (ImageView) dialog.findViewById(R.id.iv_image);
        TextView tvName = (TextView) dialog.findViewById(R.id.tv_name);
        TextView tvPublisher = (TextView) dialog.findViewById(R.id.tv_publisher);
        TextView tvFile = (TextView) dialog.findViewById(R.id.tv_file);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        Button tvYes = (Button) dialog.findViewById(R.id.tv_yes);
        Button tvNo = (Button) dialog.findViewById(R.id.tv_no);

        utility.setFonts(tvName, tvPublisher, tvFile, tvMessage, tvYes, tvNo);

        LinearLayout dialogLayoutSize = (LinearLayout) dialog.findViewById(R.id.dialog_layout_size);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialogLayoutSize.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = finalWidth;
        dialogLayoutSize.setLayoutParams(layoutParams);

        Picasso.with(context)
                .load(jsonObject.optString("images"))
                .into(ivImage);

        // The name is shown as received, without the capitalization used in the rows.
        tvName.setText(jsonObject.optString("name"));
        tvPublisher.setText("Publisher: " + (jsonObject.optString("publisherName").equals("null") ? "Unknown" : jsonObject.optString("publisherName")));
        tvFile.setText("File Size: " + jsonObject.optString("filesize"));

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String filePath = jsonObject.optString("filePath");
                String productName = jsonObject.optString("name");
                String productId = jsonObject.optString("id");
                downloadFile(productName, productId, filePath);
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Saves a page string per product id in the private "EPUB_LIST" preferences; commit writes
     * synchronously on the calling thread.
     */
    public void setPage(String productId, String page) {
        SharedPreferences preferences = context.getSharedPreferences("EPUB_LIST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(productId, page);
        editor.commit();
    }

    /**
     * Returns the page saved by setPage, or an empty string when none exists for this id.
     */
    public String getPage(String productId) {
        SharedPreferences preferences = context.getSharedPreferences("EPUB_LIST", Context.MODE_PRIVATE);
        return preferences.getString(productId, "");
    }

    /**
     * Starts DownloadService only when free internal storage is larger than three times the remote
     * file's size; otherwise it shows "No Space".
     */
    private void downloadFile(String productName, String productId, String filePath) {
        utility.logger("Total Internal Memomry Size => " + utility.getTotalInternalMemorySize());
        utility.logger("Available Internal Memory size => " + utility.getAvailableInternalMemorySize());
        // Example: a checkFileSize of 100 gives 300, so more than 300 must be available for the
        // download to start.
        long fileSize = 3L * utility.checkFileSize(filePath);
        if (fileSize < utility.getAvailableInternalMemorySize()) {
            try {
                // The service receives the name, remote path and id as the extras "fileName",
                // "filePath" and "fileId".
                Intent mServiceIntent = new Intent(context, DownloadService.class);
                mServiceIntent.putExtra("fileName", productName);
                mServiceIntent.putExtra("filePath", filePath);
                mServiceIntent.putExtra("fileId", productId);
                context.startService(mServiceIntent);
            } catch (Exception e) {
                utility.logger(e.toString());
            }
        } else {
            utility.showToast("No Space");
        }
    }


    /**
     * Exchanges the stored refresh token for a new token pair, sending the user id and device
     * "Id". On success it stores and reloads the token, then fetches productId through
     * getPurchasedProductById.
     */
    private void refreshToken(final String productId) {
        utility.showProgress(false);
        apiInterface.refreshToken(authenticationMain.getRefreshToken()
                , user.getId()
                , utility.getDeviceInfo().get("Id")).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                utility.hideProgress();
                // Any reply other than 200 shows "Token Expired" and returns to MainActivity.
                if (response.code() == 200 && response.isSuccessful()) {

                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A body code of 318 calls logOutAndClear instead of reading a token.
                        if (jsonObject.optInt("code") == 318) {
                            utility.logOutAndClear();
                        } else {
                            // If "result" is missing this is null, and the NullPointerException
                            // that follows is caught by the general handler and logged.
                            JSONObject jsonObject1 = jsonObject.optJSONObject("result");
                            Authentication authentication = new Authentication();
                            authentication.setAccessToken(jsonObject1.optString("access_token"));
                            // Expiry is stored as an absolute epoch time in milliseconds; for
                            // example, expires_in 3600 gives now + 3,600,000, and 1000L keeps the
                            // multiplication in long.
                            authentication.setExpiresIn(System.currentTimeMillis() + (jsonObject1.optInt("expires_in") * 1000L));
                            authentication.setTokenType(jsonObject1.optString("token_type"));
                            authentication.setRefreshToken(jsonObject1.optString("refresh_token"));

//                            Storing a token
                            utility.setAccessToken(authentication);

//                            Getting stored token
                            authenticationMain = utility.getAccessToken();
                            // Calling purchased Product ById
                            getPurchasedProductById(productId);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        utility.logger(e.toString());
                    }
                } else {
//                    Logout
                    utility.showToast("Token Expired");
                    clearAllAndLogout();
                }
            }

            // A network failure is handled like a rejected refresh.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                utility.hideProgress();
                utility.logger(t.toString());
                utility.showToast("Token Expired");
                clearAllAndLogout();
            }
        });

    }

    /**
     * Returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an
     * existing MainActivity in the task; it clears no stored data itself.
     */
    private void clearAllAndLogout() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Posts the access token and product id as a JSON body, with the user id and device "Id", and
     * shows the returned "result" in showDownloadDialog.
     */
    private void getPurchasedProductById(String productId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", authenticationMain.getAccessToken());
            jsonObject.put("purchasedId", productId);
            // An OkHttp body with a UTF-8 JSON media type, built from the object's text.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            utility.showProgress(false);


            apiInterface.purchasedProductById(requestBody, user.getId(), utility.getDeviceInfo().get("Id"))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            utility.hideProgress();
                            // On a 200 reply, code 318 logs the user out, a body without "result"
                            // shows "No Result Found", and parse errors are only logged.
                            if (response.isSuccessful() && response.code() == 200) {
                                try {
                                    JSONObject obj = new JSONObject(response.body().string());
                                    if (obj.optInt("code") == 318) {
                                        utility.logOutAndClear();
                                    } else {
                                        if (obj.has("result")) {
                                            showDownloadDialog(obj.optJSONObject("result"));
                                        } else {
                                            utility.showToast("No Result Found");
                                        }
                                    }
                                } catch (Exception e) {
                                    utility.logger(e.toString());
                                }
                            } else {
                                utility.showToast("Error");
                            }
                        }

                        // A transport failure hides the progress indicator and shows "API Error".
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            utility.hideProgress();
                            utility.showToast("API Error");
                            utility.logger(t.toString());
                        }
                    });
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }
}
