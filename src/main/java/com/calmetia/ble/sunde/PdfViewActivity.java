/*
 * Full-screen viewer that shows a bundled PDF document picked by the device language, with a back
 * button that closes it. initView inflates the layout into the base class container and looks up
 * the back icon and the PDFView. initValues and initListeners use those views, so they depend on
 * initView having run first. Otherwise mpdfView and mivBack are still null.
 */
package com.calmetia.ble.sunde;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bob.libs.utils.LoggerUtils;
import com.bob.libs.utils.MyBaseActivity;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.Locale;

public class PdfViewActivity  extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = PdfViewActivity.class.getName();
    /**
     * Compile-time switch for the debug log in onCreate.
     */
    private static final boolean D = true;
    private ImageView mivBack;
    private PDFView mpdfView;

    public PdfViewActivity(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) LoggerUtils.d(TAG, "onCreate");
    }

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_pdf_view,null));
        mivBack = (ImageView) getView(R.id.ivBack);
        mpdfView = (PDFView) getView(R.id.pdfView);
    }

    public boolean isZh() {
        // Matches language codes ending in "zh": "zh" gives true, while "en" or "de" gives false,
        // so every non-Chinese language falls back to English.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    @Override
    public void initValues() {
        //初始化变量
        LoggerUtils.d(TAG, "initValues");
        String pdfName;
        if (!isZh()) {
            pdfName = "info_en";
        } else {
            pdfName = "info_cn";
        }
        // Loads info_cn.pdf or info_en.pdf from assets, scrolling vertically from page 0 with no
        // password and no scroll handle.
        mpdfView.fromAsset(pdfName + ".pdf").enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                // spacing between pages in dp. To define spacing color, set view background
                .spacing(0)
                .load();
    }

    private void onDataChangedView() {
        // Reloads the document, which lets a language change swap the English and Chinese files.
        initValues();
    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mivBack) {
            finish();
        }
    }

    private void changeFragment(int id){
    }
}
