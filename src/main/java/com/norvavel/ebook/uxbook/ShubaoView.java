/*
 * Shows the user's ordered books from the local database as table rows, and a gallery of
 * "changxiao" books fetched from a server with their cover images. onCreate looks up the views,
 * sets up the gallery and calls loadData. loadData may start PayedAsyncTask, which saves purchased
 * books to the local order table and redraws the shelf, and always starts BookAsyncTask, which
 * hands its book list to LoadImageTask to fill the gallery adapter and close mProgress. onResume
 * rebuilds the shelf from the database, which is how deletions become visible. Tapping a shelf
 * title opens ChapterView, a gallery item opens BookDownView, and the delete button removes the
 * local row and asks the server to delete the book.
 */
package com.norvavel.ebook.uxbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.database.DataService;
import com.norvavel.ebook.uxbook.utility.BookUtils;
import com.norvavel.ebook.uxbook.utility.DisplayUtils;
import com.norvavel.ebook.uxbook.utility.GlobeConstant;
import com.norvavel.ebook.uxbook.utility.Log;
import com.norvavel.ebook.uxbook.utility.NetTool;
import com.norvavel.ebook.uxbook.utility.ScreenSizeFactory;
import com.norvavel.ebook.uxbook.utility.StringUtils;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.util.List;
import java.util.Vector;

public class ShubaoView extends Activity {
    private static final String TAG = "ShubaoView";
    String tag = "ShubaoView";
    /**
     * Precondition: the clicked view's tag must be a non-null Book, because the listener calls
     * toString on the tag and casts it before opening BookDownView.
     */
    View.OnClickListener imgbtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "tag=" + v.getTag().toString());
            openBookDownActivity((Book) v.getTag());
        }
    };
    String title;
    String author;
    String content;
    boolean readBtn;
    ProgressDialog mProgress;
    ProgressDialog nProgress;
    /**
     * Books behind the gallery, set by BookAsyncTask only after a successful fetch and null until
     * then; gallery position i maps to mfList.get(i).
     */
    Vector<Book> mfList;
    String bookid;
    DataService dataservice;
    Context ctx;

    Menu menu;
    TableLayout mybought;
    TableRow freebooks;
    ImageView changxiaobt;
    private Gallery glyChangxiao;
    private FrameLayout fl;
    private ScrollView scrollview;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgress != null)
            mProgress.dismiss();
        if (nProgress != null)
            nProgress.dismiss();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept and filled by BookUtils; onOptionsItemSelected handles item ids 0 and
        // 1.
        this.menu = menu;
        BookUtils.onCreateOptionsMenuForChapter(menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Id 0 passes GlobeConstant.SHUBAOVIEW to BookUtils.onMainButtonResult and then finishes,
        // id 1 only finishes, and other ids go straight to the superclass.
        switch (item.getItemId()) {

            case 0:
                BookUtils.onMainButtonResult(this, GlobeConstant.SHUBAOVIEW);
                finish();
                break;
            case 1:

                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: findViews must run first because setListeners, initPostCatalog and
        // loadData all use the view fields. loadData creates dataservice, which getMybought in
        // onResume needs, and onResume runs after onCreate.
        super.onCreate(savedInstanceState);
        BookUtils.hideTitle(this);
        setContentView(R.layout.shubao);
        findViews();
        setListeners();
        initPostCatalog();
        loadData();

    }

    @SuppressWarnings("deprecation")
    private void initPostCatalog() {
        glyChangxiao.setSelected(true);
        // The adapter is attached before any covers exist; LoadImageTask later gives it drawables
        // through setBitmapDrawable.
        glyChangxiao.setAdapter(new ImageAdapter(this));
        glyChangxiao.setTag(Integer.valueOf(0));
        glyChangxiao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Taps made before BookAsyncTask has set mfList are ignored; otherwise the
                // position indexes mfList, so the adapter's order must match the list's.
                if (mfList != null) {
                    Book book = mfList.get(position);
                    Log.d("----------------------------------------------book.dir" + book.dirid);
                    openBookDownActivity(book);
                }
            }
        });

        glyChangxiao.setGravity(Gravity.BOTTOM);
        glyChangxiao.setSelection(3);
        glyChangxiao.setSpacing(15);
        ImageAdapter adpt = ((ImageAdapter) glyChangxiao.getAdapter());
        adpt.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen and rebuilds the shelf from the database, so it also
        // shows rows changed while a child activity was open.
        super.onResume();
        if (mProgress != null)
            mProgress.dismiss();
        Log.d(tag, "--------on resume-------");
        getMybought();


    }

    private void loadData() {

        // On screens where isCooperDisplay is true, the frame and scroll view take their heights
        // from dimension resources instead of the layout.
        if (DisplayUtils.isCooperDisplay(this)) {
            fl.getLayoutParams().height = (int) getResources().getDimension(R.dimen.imageframelayout);
            scrollview.getLayoutParams().height = (int) getResources().getDimension(R.dimen.cooperscrollview);

        }
        dataservice = new DataService(this);
        ctx = getApplicationContext();
        // The flag defaults to true, so a missing preference counts as a first run.
        SharedPreferences mSharedPreferences = getSharedPreferences("payedsharedpreferences", Context.MODE_PRIVATE);
        // Purchased books are fetched from the server only on the first run
        boolean avowState = mSharedPreferences.getBoolean("payed_key_avow_state", true);
        if (avowState) {
            PayedAsyncTask pa = new PayedAsyncTask();
            // The dialog is built with the task and shown at step 1 by BookUtils.loading before
            // execute, so it is on screen while the request runs.
            nProgress = BookUtils.makeProgressDialog(ShubaoView.this, new AsyncTask[]{pa});
            BookUtils.loading(nProgress, 1, null, this, GlobeConstant.SHUBAOVIEW);
            pa.execute();
        } else {

            // Later runs only read the local order table.
            getMybought();
        }
        // The flag is written false as soon as the task has been started, whether or not the sync
        // later succeeds.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putBoolean("payed_key_avow_state", false);
        edit.commit();
        // The purchase sync reports through nProgress, the best-sellers through mProgress.
        loadBooks();

    }

    /**
     * Deletes the local row; the server side is handled by DelBookTask.
     */
    private void delMyBought(Book book) {
        // rowId is null when no local row is known for the book, and then nothing is deleted
        // locally; PayedAsyncTask fills rowId for the books it syncs.
        Log.d(TAG, "del shuqian rowId:" + book.rowId + " book.id:" + book.id);
        if (book.rowId != null)
            dataservice.delById(book.rowId);
    }

    /**
     * Clears the table and builds one row per book from the local order table: a fixed icon, the
     * name on one line cut at the end, and a delete button. An empty result shows a single
     * placeholder text instead.
     */
    private void getMybought() {
        mybought.removeAllViews();
        final List<Book> myorders = getMyOrder();
        mybought.setStretchAllColumns(true);
        if (myorders.size() > 0) {
            mybought.removeAllViews();
            Log.d(TAG, "Size is: " + myorders.size());
            for (int row = 0; row < myorders.size(); row++) {

                final Book order = myorders.get(row);
                TableRow tableRow = new TableRow(this);
                // d is the row background from before bg_list is applied; it is passed on to
                // setViewListener.
                Drawable d = tableRow.getBackground();
                tableRow.setBackgroundResource(R.drawable.bg_list);
                ImageView iv1 = new ImageView(this);
                iv1.setImageResource(R.drawable.books);
                iv1.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1f));
                iv1.setAdjustViewBounds(true);
                iv1.setMaxHeight(48);
                iv1.setMaxWidth(40);
                iv1.setPadding(-25, 0, 0, 0);
                tableRow.addView(iv1);
                TextView tv1 = new TextView(this);
                BookUtils.setTextType(tv1, order.name, 18, 0xFF000000);
                // The name's width comes from ScreenSizeFactory for the value 20, so long titles
                // are clipped with an ellipsis rather than widening the row.
                tv1.setWidth(ScreenSizeFactory.setWidth(this, 20));
                tv1.setMaxLines(1);
                tv1.setHorizontallyScrolling(true);
                tv1.setEllipsize(TextUtils.TruncateAt.END);
                setViewListener(tv1, order, d, R.drawable.shortfocus);
                tableRow.addView(tv1);
                ImageView iv2 = new ImageView(this);
                iv2.setImageResource(R.drawable.deletebt);
                iv2.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1f));
                // The delete button asks for confirmation first; the negative button does nothing,
                // so the dialog just closes.
                iv2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        new AlertDialog.Builder(ShubaoView.this)
                                .setTitle("删除")
                                .setIcon(R.drawable.del)
                                .setMessage("确认删除？")
                                .setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The local row goes first, then DelBookTask sends
                                                // the server request in the background, then
                                                // onResume redraws from the database; the redraw
                                                // reflects only the local deletion, not the server's
                                                // answer.
                                                delMyBought(order);
                                                delServerBook(order.id);
                                                onResume();

                                            }
                                        }

                                )
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                            }
                                        }

                                ).show();
                    }
                });
                tableRow.addView(iv2);
                tableRow.setGravity(Gravity.CENTER);
                mybought.addView(tableRow,
                        new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.FILL_PARENT)
                );
            }
        } else {
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            BookUtils.setTextType(tv, "暂时没有订购信息", 16, 0xFF000000);
            mybought.addView(tv);
        }
    }

    /**
     * Builds the same rows as getMybought, but from the list it is given instead of the database;
     * PayedAsyncTask passes its synced books, whose rowId was looked up so that delete works on
     * them.
     */
    private void addBooksToShelf(List<Book> myorders) {
        mybought.removeAllViews();
        mybought.setStretchAllColumns(true);
        if (myorders.size() > 0) {
            mybought.removeAllViews();
            Log.d(TAG, "Size is: " + myorders.size());
            for (int row = 0; row < myorders.size(); row++) {

                final Book order = myorders.get(row);
                TableRow tableRow = new TableRow(this);
                Drawable d = tableRow.getBackground();
                tableRow.setBackgroundResource(R.drawable.bg_list);
                ImageView iv1 = new ImageView(this);
                iv1.setImageResource(R.drawable.books);
                iv1.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1f));
                iv1.setAdjustViewBounds(true);
                iv1.setMaxHeight(48);
                iv1.setMaxWidth(40);
                iv1.setPadding(-25, 0, 0, 0);
                tableRow.addView(iv1);
                TextView tv1 = new TextView(this);
                BookUtils.setTextType(tv1, order.name, 18, 0xFF000000);
                tv1.setWidth(ScreenSizeFactory.setWidth(this, 20));
                tv1.setMaxLines(1);
                tv1.setHorizontallyScrolling(true);
                tv1.setEllipsize(TextUtils.TruncateAt.END);
                setViewListener(tv1, order, d, R.drawable.shortfocus);
                tableRow.addView(tv1);

                ImageView iv2 = new ImageView(this);
                iv2.setImageResource(R.drawable.deletebt);
                iv2.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1f));
                iv2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        new AlertDialog.Builder(ShubaoView.this)
                                .setTitle("删除")
                                .setIcon(R.drawable.del)
                                .setMessage("确认删除？")
                                .setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                delMyBought(order);
                                                delServerBook(order.id);
                                                // onResume redraws from the database, so after a
                                                // delete the shelf no longer shows the server list
                                                // it was built from.
                                                onResume();

                                            }
                                        }

                                )
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                            }
                                        }

                                ).show();
                    }
                });
                tableRow.addView(iv2);
                tableRow.setGravity(Gravity.CENTER);
                mybought.addView(tableRow,
                        new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.FILL_PARENT)
                );
            }
        } else {
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            BookUtils.setTextType(tv, "暂时没有订购信息", 16, 0xFF000000);
            mybought.addView(tv);
        }
    }

    private void setViewListener(View view, final Book book, final Drawable d,
                                 final int background) {

        // The view is made focusable either way; the click handler that opens ChapterView is set
        // only when book is non-null.
        view.setFocusable(true);
        if (book != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openNewActivity(book);
                }
            });

        }


    }

    private List<Book> getFavorite() {
        return dataservice.queryAllFavorite();
    }

    private List<Book> getMyOrder() {
        return dataservice.queryAllMyOrder();
    }

    private void loadBooks() {
        // The dialog is created here but first shown by BookAsyncTask's progress updates through
        // BookUtils.loading.
        BookAsyncTask bat = new BookAsyncTask();
        mProgress = BookUtils.makeProgressDialog(ShubaoView.this, new AsyncTask[]{bat});
        bat.execute(setParams());
    }

    private String[] setParams() {
        // BookAsyncTask reads params[0] as the stored wid string and params[1] as the list type,
        // in that order.
        String[] params = new String[2];
        String widValue = BookUtils.getDbWid(this);
        params[0] = widValue;
        params[1] = "changxiao";
        return params;
    }

    private void findViews() {
        mybought = (TableLayout) findViewById(R.id.mybought);
        changxiaobt = (ImageView) findViewById(R.id.changxiao);
        glyChangxiao = (Gallery) findViewById(R.id.changxiaolist);
        fl = (FrameLayout) findViewById(R.id.framelayout);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
    }

    private void openChangxiaoPage() {
        // ResultView gets title "changxiao", a display name and _id "1", and uses request code 10;
        // onActivityResult does not check request codes.
        Intent mIntent = new Intent(this, ResultView.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("title", "changxiao");
        mBundle.putString("name", "畅销排行");
        mBundle.putString("_id", "1");
        mIntent.putExtras(mBundle);
        startActivityForResult(mIntent, 10);
    }

    private void setListeners() {
        changxiaobt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openChangxiaoPage();
            }
        });
    }

    private void openNewActivity(Book book) {
        BookUtils.openNewActivityForResult(book, this, ChapterView.class, false, GlobeConstant.SHUBAOVIEW);

    }

    private void openMainActivity() {
        finish();

    }

    private void openBookDownActivity(Book book) {

        Log.d(TAG, "book:::" + book.toString());
        BookUtils.openNewActivityForResult(book, this, BookDownView.class, false, GlobeConstant.SHUBAOVIEW);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any of these five screen result codes with a non-empty "mbtn" extra also finishes this
        // activity, so the request passes back through this screen; other codes or null data leave
        // it open.
        if ((resultCode == GlobeConstant.CHAPTERVIEW || resultCode == GlobeConstant.BOOKDOWNVIEW
                || resultCode == GlobeConstant.RESULTVIEW || resultCode == GlobeConstant.CONTENTVIEW
                || resultCode == GlobeConstant.SHUBAOVIEW)
                && data != null) {
            if (!StringUtils.isEmpty(data.getStringExtra("mbtn"))) {
                finish();
                Log.d(TAG, "onActivityResult" + isFinishing());
            }
        }
    }

    private void delServerBook(String bookId) {
        // The server delete runs off the main thread; a null id is skipped inside the task.
        DelBookTask delBookTask = new DelBookTask();
        String[] params = {bookId};
        delBookTask.execute(params);
    }

    /**
     * Reports 10 before the request and 80 after parsing. Each returned book is saved or updated
     * in the local order table, then its rowId is looked up by table "myorder" and book name so
     * that the shelf's delete can remove the local row.
     */
    private class PayedAsyncTask extends AsyncTask<String, Integer, Vector<Book>> {

        @Override
        protected Vector<Book> doInBackground(String... params) {

            publishProgress(10);

            XmlParse parse = new XmlParse(ShubaoView.this);
            Vector<Book> booktemp = parse.parsePayed();
            Log.d("booktemp", "-------booktemp------" + booktemp);
            publishProgress(80);
            // The null check in the loop condition makes a null parse result skip the loop and be
            // returned as null, which onPostExecute treats as failure.
            for (int i = 0; booktemp != null && i < booktemp.size(); i++) {
                Book currBook = booktemp.get(i);
                Log.d(tag, "---------------" + currBook.dirid);
                BookUtils.saveOrUpdateMyOrder(ShubaoView.this, currBook);
                currBook.rowId = dataservice.hasBookName("myorder", currBook.name);
            }
            return booktemp;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Forwards each step to BookUtils.loading on nProgress, together with this task.
            BookUtils.loading(nProgress, progress[0], this, ShubaoView.this, GlobeConstant.SHUBAOVIEW);
        }

        @Override
        protected void onPostExecute(Vector<Book> result) {
            // Step 100 is sent first on both outcomes, and readBtn is set to true on both.
            publishProgress(100);

            // A null result means the request failed; the timeout handler shows the error and
            // takes nProgress.
            if (result != null) {
                addBooksToShelf(result);
            } else {
                NetTool.timeoutConnectHttp(ShubaoView.this, nProgress);
            }
            readBtn = true;
        }

    }

    /**
     * Element 0 of the result vector is either the Vector of books or "" as a failure marker. Each
     * loadBooks call creates a new task, so list starts empty every time.
     */
    private class BookAsyncTask extends
            AsyncTask<String, Integer, Vector<Object>> {
        Vector<Object> list = new Vector<Object>();
        XmlParse parse = new XmlParse(ShubaoView.this);

        @Override
        protected Vector<Object> doInBackground(String... params) {

            Log.d(TAG, "in doInBackground");

            publishProgress(10);
            // A stored wid of "-1" means none yet: register to obtain one
            int wid;
            if (params[0].equals("-1")) {
                // parseInfo(-1) obtains a wid, which is stored through dataservice.register before
                // it is used.
                wid = parse.parseInfo(-1);
                dataservice.register(String.valueOf(wid));

            } else {
                // Any other stored value must be numeric; parseInt throws NumberFormatException
                // otherwise.
                wid = Integer.parseInt(params[0]);


            }
            if (params.length > 1 && params[1] != "") {
                // Step 50 comes before the network fetch and step 90 after it.
                publishProgress(50);
                String type = params[1];
                Vector<Book> booklist = BookUtils.getBooksFromServer(ShubaoView.this, type, wid);

                if (booklist != null) {

                    list.add(booklist);

                } else {
                    // A null list from the server becomes "" so that onPostExecute can tell
                    // failure from success.
                    list.add("");
                }

            } else {
                list.add("");
            }

            publishProgress(90);
            return list;
        }


        @Override
        protected void onCancelled() {

            // Cancelling the fetch closes the whole activity, not just the dialog.
            super.onCancelled();
            ShubaoView.this.finish();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            BookUtils.loading(mProgress, progress[0], this, ShubaoView.this, GlobeConstant.SHUBAOVIEW);
        }

        @Override
        protected void onPostExecute(Vector<Object> result) {
            // Every doInBackground path adds exactly one element, so get(0) is always present. On
            // "" the timeout handler takes mProgress, no covers load and mfList stays null.
            if ("".equals(result.get(0))) {
                NetTool.timeoutConnectHttp(ShubaoView.this, mProgress);
                return;
            }
            mfList = (Vector<Book>) result.get(0);
            // ctx is the application context set in loadData before loadBooks runs, so it is
            // non-null here.
            LoadImageTask loadtask = new LoadImageTask(ctx);
            loadtask.execute(mfList);
        }

    }

    /**
     * Turns the covers of the fetched books into drawables for the gallery adapter, in the order
     * of the bitmaps BookUtils.getBookCovers returns.
     */
    private class LoadImageTask extends
            AsyncTask<Vector<Book>, Object, Vector<Drawable>> {
        private Vector<Drawable> mLoadedImages = new Vector<Drawable>();
        Context ctx;

        LoadImageTask(Context ctx) {
            this.ctx = ctx;
        }


        @Override
        protected Vector<Drawable> doInBackground(Vector<Book>... params) {
            Vector<Bitmap> bitmaps = BookUtils.getBookCovers(ctx, glyChangxiao, params[0]);
            // A null cover list gives a null result; onPostExecute then leaves the adapter
            // unchanged but still closes the dialog.
            if (bitmaps == null) {
                return null;
            } else {
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap bitmap = bitmaps.get(i);

                    mLoadedImages.add(new BitmapDrawable(bitmap));
                }
            }
            return mLoadedImages;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
            ShubaoView.this.finish();
        }

        /**
         * Always returns true, so mProgress is cancelled after every cover load, whether or not
         * any covers arrived.
         */
        private boolean dismissProgress() {
            publishProgress(100);
            return true;
        }

        @Override
        protected void onPostExecute(Vector<Drawable> result) {
            super.onPostExecute(result);
            // The adapter is updated only with a non-empty list; otherwise the gallery keeps
            // whatever it already shows.
            if (result != null && !result.isEmpty()) {
                ImageAdapter adpt = ((ImageAdapter) glyChangxiao.getAdapter());
                adpt.setBitmapDrawable(result);
                adpt.notifyDataSetChanged();
            }
            if (dismissProgress()) {
                mProgress.cancel();
            }

        }

    }

    /**
     * Sends the delete for one book id to the server through XmlParse; the result is always null
     * and onPostExecute only calls the superclass.
     */
    private class DelBookTask extends AsyncTask<String, Object, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            XmlParse parse = new XmlParse(ShubaoView.this);
            if (params[0] != null) {
                parse.parseDelbook(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

    }

}
