/*
 * Shows a title-less screen whose WebView loads a bundled user-guide HTML page chosen from the
 * locale string AppUtil returns, using English for any tag not matched.
 */
package com.dallatia.rxcam.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.dallatia.rxcam.R;
import com.dallatia.rxcam.util.AppUtil;

public class AboutActivity extends Activity
{

    WebView aboutDescView = null;


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

      

        //setup window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature is requested before this call because Android rejects window
        // feature requests once content has been set.
        setContentView(R.layout.about);

        aboutDescView = (WebView) findViewById(R.id.aboutdesc);

    
        String language = AppUtil.getLocaleLanguage();
        String helpPath = "";
        // Matching is exact, so only these four full tags pick a translation; for example "de-AT"
        // or "zh-TW" falls through to the English guide.
        if(language.equals("zh-CN"))
        {
            helpPath = "file:///android_asset/help-cn/userguide.html";
        }
        else if(language.equals("de-DE"))
        {
            helpPath = "file:///android_asset/help-de/userguide.html";
        }
        else if(language.equals("el-GR"))
        {
            helpPath = "file:///android_asset/help-greek/userguide.html";
        }
        else if(language.equals("it-IT"))
        {
            helpPath = "file:///android_asset/help-it/userguide.html";
        }
        else
        {
            //default use english
            helpPath = "file:///android_asset/help-en/userguide.html";
        }
        
        aboutDescView.loadUrl(helpPath);
    }

}
