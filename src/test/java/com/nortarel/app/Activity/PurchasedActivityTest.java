/*
 * Tests the purchased magazines screen and its download service against canned replies. It covers
 * the listed rows and a download that is stored encrypted and tracked in the local database. It
 * opens that file in the viewer and deletes it, shows the queue, progress and failure states read
 * from the database, and checks the search. A before-method wraps the shared dispatcher so that
 * HEAD requests get headers only. Status checks open the database directly through DB, the store
 * that the service writes to and the list reads from.
 */
package com.nortarel.app.Activity;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarel.app.Database.DB;
import com.nortarel.app.Library.Encrypter;
import com.nortarel.app.R;
import com.nortarel.app.Service.DownloadService;
import com.nortarel.app.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class PurchasedActivityTest extends TestSupport {

    /** A HEAD request (the file size check) gets the headers only, as from the server. */
    @Before
    public void headersOnlyForHead() {
        // The existing dispatcher is kept and wrapped, so replies registered later still apply
        // through it.
        Dispatcher replies = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse response = replies.dispatch(request);
                // A HEAD reply drops the body but keeps its size in Content-Length, so a 1000-byte
                // file reports 1000; a reply with no body reports 0.
                long length = response.getBody() == null ? 0 : response.getBody().size();
                return request.getMethod().equals("HEAD") ? response.setBody("").setHeader("Content-Length", length) : response;
            }
        });
    }

    private String list(String... rows) {
        return "{\"code\":200,\"status\":\"success\",\"result\":[" + String.join(",", rows) + "]}";
    }

    /**
     * Only downloadable rows get a file path, and a hardcopy's path is empty; every row claims the
     * same size and one page.
     */
    private String row(String id, String name, String type) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"images\":\"" + server.url("/cover.png")
                + "\",\"publisherName\":\"Larder House\",\"filesize\":\"656 B\",\"totalPages\":\"1\",\"filePath\":\""
                + (type.equals("downloadable") ? server.url("/files/magazines/" + id + ".pdf") : "") + "\"}";
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens and closes the database on each call so every poll reads current data; a product with
     * no row reads as empty, as the check after deletion shows.
     */
    private String status(int id) {
        DB db = new DB(app);
        db.open();
        String status = db.getProductStatus(id);
        db.close();
        return status;
    }

    /** Taps the row's action, answers Yes and runs the download service it starts. */
    private void download(View row) {
        row.findViewById(R.id.iv_action).performClick();
        assertEquals("Would you like to download this file?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // The Yes tap only asks for the service to start; Robolectric does not run it, so it is
        // built from that intent and started by hand with start id 1.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private void poll() {
        // Two seconds of simulated time lets the screen's timed refresh from the database run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void downloadsStoresEncryptedOpensAndDeletesAMagazine() throws Exception {
        logIn();
        // ISO-8859-1 maps each byte to one char and back, so the string holds the file's bytes
        // unchanged.
        answer("files/magazines/103.pdf", new String(Files.readAllBytes(Paths.get("stubs/files/magazines/103.pdf")), ISO_8859_1));
        answer("purchasedProduct.php", list(row("103", "kitchen Table", "downloadable"), row("106", "Harbour Lights", "hardcopy")));
        PurchasedActivity activity = start(PurchasedActivity.class);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);
        // The name is shown with a capital first letter although the server sent it in lower case.
        assertEquals("Kitchen Table", text(list.getChildAt(0), R.id.tv_title));
        // A hardcopy row offers no download action.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_action).getVisibility());

        download(list.getChildAt(0));
        waitFor(() -> status(103).equals("complete"));
        File stored = new File(app.getFilesDir(), "downloads/103.pdf");
        // The stored copy must not contain the PDF header text, which shows it was written
        // encrypted.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), ISO_8859_1).contains("%PDF"));

        list.getChildAt(0).findViewById(R.id.ll_order).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        CustomPdfActiviy viewer = start(CustomPdfActiviy.class, nextActivity(activity));
        View page = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The viewer shows its page number, file name and page count as text, and that text is
        // checked in place of a rendered page.
        assertEquals("1\n103.pdf\n1 pages", ((TextView) page).getText().toString());

        // With the file stored, the same action icon now offers to delete it.
        list.getChildAt(0).findViewById(R.id.iv_action).performClick();
        assertEquals("Would you like to delete this file?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertEquals("File Removed", toast());
        assertFalse(stored.exists());
        // Deleting removes the database row too, so the status reads empty.
        assertEquals("", status(103));
    }

    @Test
    public void rowShowsQueueProgressAndAFailedDownloadThatItsErrorIconClears() throws Exception {
        logIn();
        answer("purchasedProduct.php", list(row("104", "Circuit Weekly", "downloadable")));
        PurchasedActivity activity = start(PurchasedActivity.class);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);

        download(list.getChildAt(0)); // the server has no such file
        // A failed download is marked corrupted in the database.
        waitFor(() -> status(104).equals("corrupted"));
        poll();
        View row = list.getChildAt(0);
        // A corrupted row shows its error bar in place of the action icon; tapping the error icon
        // clears the failure and brings the action back.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_corrupted).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_action).getVisibility());
        row.findViewById(R.id.iv_error).performClick();
        poll();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ll_corrupted).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_action).getVisibility());

        DB db = new DB(app);
        db.open();
        // A newly inserted row reads as queued at 0%; rows are fetched again after each poll
        // because the list may rebuild its views.
        db.insertProduct(104);
        poll();
        assertEquals("In Queue 0%", text(list.getChildAt(0), R.id.tv_download_name) + " " + text(list.getChildAt(0), R.id.tv_download));
        db.open();
        db.updateProductStatus(104, "download");
        // Progress is stored as a string, and status download with progress 45 reads as
        // "Downloading 45%".
        db.updateProductProgress(104, "45");
        poll();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ll_download).getVisibility());
        assertEquals("Downloading 45%", text(list.getChildAt(0), R.id.tv_download_name) + " " + text(list.getChildAt(0), R.id.tv_download));
    }

    @Test
    public void searchNeedsTextAndANoMatchKeepsTheList() throws Exception {
        logIn();
        answer("purchasedProduct.php", list(row("103", "Kitchen Table", "downloadable"), row("106", "Harbour Lights", "hardcopy")),
                "{\"code\":200,\"status\":\"success\",\"message\":\"No purchased magazine found.\"}");
        PurchasedActivity activity = start(PurchasedActivity.class);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);
        View search = activity.findViewById(R.id.iv_search);
        // The first tap opens the search field and the second, with the field empty, is turned
        // down with a toast, so only the initial list load is counted.
        search.performClick();
        search.performClick();
        assertEquals("Write Something", toast());
        assertEquals(1, count("purchasedProduct.php"));

        search.performClick();
        ((TextView) activity.findViewById(R.id.et_search)).setText(" zzz ");
        // The surrounding spaces are trimmed before the text is sent as searchName.
        search.performClick();
        waitFor(() -> "No Result Found".equals(toast()));
        assertEquals("zzz", request("purchasedProduct.php").getRequestUrl().queryParameter("searchName"));
        // With no match, the two earlier rows stay.
        assertEquals(2, list.getCount());
    }

    /** Serves the stand-in's magazine 103 as each id's file and builds the intent that downloads it. */
    private Intent downloadIntent(String id) throws Exception {
        // Every id is served the same file bytes.
        answer("files/magazines/" + id + ".pdf", new String(Files.readAllBytes(Paths.get("stubs/files/magazines/103.pdf")), ISO_8859_1));
        new File(app.getFilesDir(), "downloads").mkdirs();
        status(0); // creates the database, which the service's thread and the polling here would race to create
        // The service takes the file name, id and download URL from these extras.
        return new Intent(app, DownloadService.class).putExtra("fileName", "Issue " + id).putExtra("fileId", id)
                .putExtra("filePath", server.url("/files/magazines/" + id + ".pdf").toString());
    }

    @Test
    public void anOpenedMagazineIsDecryptedInsideTheAppAndDeletedWhenTheViewerCloses() throws Exception {
        logIn();
        File stored = new File(app.getFilesDir(), "downloads/103.pdf");
        stored.getParentFile().mkdirs();
        // The file is copied into the downloads folder and encrypted with the app's secret key,
        // leaving what a finished download would leave without running the service.
        Files.copy(Paths.get("stubs/files/magazines/103.pdf"), stored.toPath());
        new Encrypter().encryptFile(utility.getSecretKey(), stored.getPath(), false);
        answer("purchasedProduct.php", list(row("103", "Kitchen Table", "downloadable")));
        PurchasedActivity activity = start(PurchasedActivity.class);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.ll_order).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = nextActivity(activity);
        // The viewer intent's data is the decrypted copy, which must sit inside the app's files
        // folder and exist.
        File decrypted = new File(viewer.getData().getPath());
        assertTrue(decrypted.getPath(), decrypted.getPath().startsWith(app.getFilesDir().getPath()) && decrypted.exists());
        // Destroying the viewer deletes the decrypted copy.
        Robolectric.buildActivity(CustomPdfActiviy.class, viewer).setup().destroy();
        assertFalse(decrypted.exists());
    }

    @Test
    public void aHardCopyWithACompleteRowOffersNoDownload() throws Exception {
        logIn();
        DB db = new DB(app);
        db.open();
        db.insertProduct(106);
        // A complete database row on a hardcopy must still not bring back the download action.
        db.updateProductStatus(106, "complete");
        db.close();
        answer("purchasedProduct.php", list(row("106", "Harbour Lights", "hardcopy")));
        ListView list = start(PurchasedActivity.class).findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_action).getVisibility());
    }

    @Test
    public void twoDownloadsQueuedAtOnceEachStoreTheirOwnFile() throws Exception {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // One service instance gets two start commands with start ids 1 and 2, so the second
        // arrives while the first may still be running.
        service.withIntent(downloadIntent("103")).startCommand(0, 1);
        service.withIntent(downloadIntent("107")).startCommand(0, 2);
        waitFor(() -> status(103).equals("complete") && status(107).equals("complete"));
        assertTrue(new File(app.getFilesDir(), "downloads/103.pdf").exists());
        assertTrue(new File(app.getFilesDir(), "downloads/107.pdf").exists());
    }

    @Test
    public void theDownloadServiceStopsOnlyOnceItsDownloadHasFinished() throws Exception {
        DownloadService service = Robolectric.buildService(DownloadService.class, downloadIntent("103")).create().startCommand(0, 1).get();
        Thread.sleep(500); // the main looper stays idle, so the download cannot finish yet
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The service stops itself only once the download has finished, and by then the status is
        // complete.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("complete", status(103));
    }

    @Test
    public void aSearchWithNoMatchKeepsTheListUpdatingFromTheDownloads() throws Exception {
        logIn();
        // The second reply is the no-match search result.
        answer("purchasedProduct.php", list(row("104", "Circuit Weekly", "downloadable")),
                "{\"code\":200,\"status\":\"success\",\"message\":\"No purchased magazine found.\"}");
        PurchasedActivity activity = start(PurchasedActivity.class);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);
        View search = activity.findViewById(R.id.iv_search);
        search.performClick();
        ((TextView) activity.findViewById(R.id.et_search)).setText("zzz");
        search.performClick();
        waitFor(() -> "No Result Found".equals(toast()));
        poll();
        DB db = new DB(app);
        db.open();
        db.insertProduct(104);
        poll();
        // Even after a search with no match, the remaining row still follows download state from
        // the database.
        assertEquals("In Queue 0%", text(list.getChildAt(0), R.id.tv_download_name) + " " + text(list.getChildAt(0), R.id.tv_download));
    }
}
