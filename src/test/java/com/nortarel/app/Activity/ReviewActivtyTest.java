/*
 * Checks the review list and the add-review dialog, reached from the product page or started
 * directly with the intent extras the screen reads. The product helper builds productbyId.php
 * replies whose review array and per-user fields decide the page's review count and what the
 * review screen shows for the user. After a posted review the test expects the product page to
 * load again, taking the next queued product reply with one more review. The dialog turns down a
 * missing rating, title or text with a toast and no request.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReviewActivtyTest extends TestSupport {
    /**
     * Review objects are written with single quotes; product turns them into double quotes before
     * use.
     */
    static final String MIRA = "{'reviewId':'1','name':'Mira Holt','title':'Worth it','review':'Great photos.','rating':'5','date':'2026-12-05'}";
    static final String DANA = "{'reviewId':'7','name':'Dana Reader','title':'Nice','review':'Good read','rating':'4','date':'2026-12-17'}";

    /**
     * Joins the review objects into the reviews array and splices mine in as raw fields such as
     * canReview, reviewed and the user's own rating and text. Every single quote becomes a double
     * quote, so no value passed here can hold an apostrophe.
     */
    static String product(String mine, String... reviews) {
        return ("{'code':200,'status':'success','result':{'id':'101','name':'Urban Style Monthly','type':'downloadable','images':[],"
                + "'price':'4.99','originalPrice':'4.99','rating':'4.5','language':['English'],'reviews':[" + String.join(",", reviews)
                + "]," + mine + "}}").replace('\'', '"');
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Fills the review dialog as given (0 stars leaves the bar untouched) and sends it. */
    static void submit(ReviewActivty screen, int stars, String title, String review) {
        screen.findViewById(R.id.tv_add_review).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Setting the bar only for a positive count lets a caller hit the missing-rating rule; the
        // refused-review test then sets it later on the same dialog.
        if (stars > 0) ((MaterialRatingBar) dialog.findViewById(R.id.mrb_rating)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.et_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.et_review)).setText(review);
        dialog.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void theProductsReviewsOpenAndAPostedReviewCountsOnTheProductPage() throws Exception {
        logIn();
        // Two reviews, the second a copy of MIRA with another name, so row 1 shows that name with
        // MIRA's title, date and five stars.
        answer("productbyId.php", product("'canReview':'true','reviewed':'false'", MIRA, MIRA.replace("Mira Holt", "Sam Okafor")));
        ProductActivity page = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("productId", "101"));
        // The label reads (2 Reviews) once the reply is bound, which shows the product loaded.
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.tv_reviews).equals("(2 Reviews)"));
        page.findViewById(R.id.tv_view_review).performClick();
        // The review screen starts from the intent the page fired, which carries the reviews and
        // the user's review state.
        ReviewActivty reviews = start(ReviewActivty.class, nextActivity(page));
        ListView list = reviews.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sam Okafor", text(row, R.id.tv_name));
        assertEquals("Worth it", text(row, R.id.tv_title));
        assertEquals("2026-12-05", text(row, R.id.tv_date));
        assertEquals(5, ((MaterialRatingBar) row.findViewById(R.id.mrb_rating)).getRating(), 0.01);
        // With reviewed false the user's own review label shows the placeholder text.
        assertEquals("You haven't reviewed yet", text(reviews.getWindow().getDecorView(), R.id.tv_review));

        answer("addReviewRating.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Thank you for your review.\"}");
        // Queued before submitting: the reply for the page's next load, now with three reviews,
        // canReview false, reviewed true and the user's rating 4 and text.
        answer("productbyId.php", product("'canReview':'false','reviewed':'true','ratedByUser':'4','reviewedByUser':'Good read'", DANA, MIRA, MIRA));
        submit(reviews, 4, "Nice", "Good read");
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.tv_reviews).equals("(3 Reviews)"));
        assertEquals("Thank you for your review.", CartActivityTest.message());
        String body = request("addReviewRating.php").getBody().readUtf8();
        // pro_id goes as a number while rating goes as a string; the body is the failure message
        // so a mismatch prints what was sent.
        assertTrue(body, body.contains("\"pro_id\":101") && body.contains("\"rating\":\"4\"") && body.contains("\"title\":\"Nice\""));

        page.findViewById(R.id.tv_view_review).performClick();
        // A new review screen started after the reload reads the new user fields: the own text,
        // rating 4 and the add-review view gone.
        ReviewActivty mine = start(ReviewActivty.class, nextActivity(page));
        assertEquals("Good read", text(mine.getWindow().getDecorView(), R.id.tv_review));
        assertEquals(4, ((MaterialRatingBar) mine.findViewById(R.id.mrb_rating)).getRating(), 0.01);
        assertEquals(View.GONE, mine.findViewById(R.id.tv_add_review).getVisibility());
    }

    @Test
    public void aReviewNeedsStarsATitleAndAText() {
        logIn();
        // Started directly with an empty review list and extras for a user who may review and has
        // not yet.
        ReviewActivty reviews = start(ReviewActivty.class, new Intent(app, ReviewActivty.class).putExtra("review_list", "[]")
                .putExtra("productId", "101").putExtra("canReview", "true").putExtra("reviewed", "false").putExtra("ratedByUser", "0")
                .putExtra("reviewedByUser", "You haven't reviewed yet"));
        // Each attempt leaves out exactly one of rating, title and text and gets that rule's
        // toast; none of them sends a request.
        submit(reviews, 0, "Nice", "Good read");
        assertEquals("Please Input Rating", toast());
        submit(reviews, 4, "", "Good read");
        assertEquals("Title Required", toast());
        submit(reviews, 4, "Nice", "");
        assertEquals("Review Required", toast());
        assertNull(request("addReviewRating.php"));
    }

    @Test
    public void aRefusedReviewKeepsTheDialogAndItsText() throws Exception {
        logIn();
        answer("addReviewRating.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Thank you for your review.\"}");
        ReviewActivty reviews = start(ReviewActivty.class, new Intent(app, ReviewActivty.class).putExtra("review_list", "[]")
                .putExtra("productId", "101").putExtra("canReview", "true").putExtra("reviewed", "false").putExtra("ratedByUser", "0")
                .putExtra("reviewedByUser", "You haven't reviewed yet"));
        // After a refused submit the dialog stays open with the typed title, so only the rating is
        // added before submitting again, which closes it and sends the review.
        submit(reviews, 0, "Nice", "Good read");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nice", ((EditText) dialog.findViewById(R.id.et_title)).getText().toString());
        ((MaterialRatingBar) dialog.findViewById(R.id.mrb_rating)).setRating(4);
        dialog.findViewById(R.id.btn_submit).performClick();
        assertFalse(dialog.isShowing());
        waitForRequest("addReviewRating.php");
    }
}
