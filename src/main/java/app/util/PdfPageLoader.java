/*
 * Renders one PDF page at a time into a bitmap and shows it in PdfViewActivity. All state is
 * static: the constructor sets the path, and openRenderer opens the file and renderer. Each
 * RenderPageTask opens, renders and closes one page off the main thread, then updates the
 * activity's views and page flags. pdfView must already hold a PdfViewActivity, since results and
 * errors are cast to it.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import com.velvivel.mdm.ui.PdfViewActivity;

import app.ui.callback.ActionCallbackMarker;

import java.io.File;

/**
 * Class for loading pdf page asynchronously
 */
public class PdfPageLoader {

    /**
     * Static, so only one document can be open at a time across all loaders.
     */
    public static ParcelFileDescriptor fileDescriptor;
    public static PdfRenderer pdfRenderer;
    public static PdfRenderer.Page currentPage;
    public static String filePath;
    public static ActionCallbackMarker pdfView;

    public PdfPageLoader(String path){
        filePath = path;
    }

    /**
     * Call it after the constructor and before any task. On failure it shows the load error and
     * leaves pdfRenderer unset.
     */
    public static void openRenderer(){
        try{
            fileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            if (fileDescriptor != null) {
                pdfRenderer = new PdfRenderer(fileDescriptor);
            }
        }catch (Exception e){
            ((PdfViewActivity)pdfView).showLoadError();
        }
    }

    public static class RenderPageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Zero-based page index passed to openPage.
         */
        public int pageIndex;
        public Bitmap bitmap;

        public RenderPageTask(int pageNumber){
            pageIndex = pageNumber;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try{
                // PdfRenderer allows only one open page at a time, so the page is closed before
                // the method returns on both paths.
                currentPage = pdfRenderer.openPage(pageIndex);
                // Scales by 1.5, so a 612x792 point page becomes a 918x1188 pixel bitmap.
                int pageWidth = (int) (currentPage.getWidth() * 1.5);
                int pageHeight = (int) (currentPage.getHeight() * 1.5);
                bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // important: call close
                currentPage.close();
                return bitmap;
            }catch (Exception e){
                try{
                    currentPage.close();
                }catch (Exception ignored){}
                ((PdfViewActivity) pdfView).showLoadError();
                // Returning null makes onPostExecute skip all view updates.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap renderedBitmap) {
            super.onPostExecute(renderedBitmap);
            if(renderedBitmap != null){
                // Turns the zero-based index into the one-based number shown; activity.currentPage
                // stays zero-based.
                int pageNumber = pageIndex + 1;
                PdfViewActivity activity = (PdfViewActivity) pdfView;
                // The shorter and longer bitmap sides are stored for the activity's own sizing.
                activity.pageMinSize = Math.min(renderedBitmap.getWidth(), renderedBitmap.getHeight());
                activity.pageMaxSize = Math.max(renderedBitmap.getWidth(), renderedBitmap.getHeight());
                activity.progressBar.setVisibility(View.GONE);
                activity.pageImageView.setImageBitmap(renderedBitmap);
                activity.pageNumberView.setText(String.valueOf(pageNumber));
                activity.currentPage = pageNumber - 1;
                activity.isLastPage = pageNumber == activity.pageCount;
                activity.isFirstPage = pageNumber == 1;
                activity.showControls(activity.controlsDelay);
                if (activity.fitToScreen) {
                    // wrap the shorter side so the page keeps its aspect ratio
                    if (renderedBitmap.getHeight() >= renderedBitmap.getWidth()) {
                        activity.pageImageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        activity.pageImageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
                // The current orientation is re-applied after fit-to-screen has changed the layout
                // params.
                activity.applyOrientation(activity.getResources().getConfiguration().orientation);
            }
        }
    }
}
