package com.galmelin.instamessage.free.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.RemoteConfigReader;

import java.io.File;

/**
 * Hands files/share.jpg and a caption to the Instagram app. Extras: "pasteTitle", a drawable id
 * shown above the image that tells the user to paste the caption, and "captionText", which is put
 * on the clipboard (Instagram takes no caption from a share intent). With remote config
 * ShowPastePage false the image is shared at once without this page. The result is 1 when the
 * image was handed to Instagram, 0 when the user backed out.
 */
public class ShareToIgmActivity extends Activity {

    static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    private String captionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(0);
        captionText = getIntent().getStringExtra("captionText");
        if (captionText == null) {
            captionText = "";
        }
        if (!RemoteConfigReader.getBoolean("ShowPastePage", true)) {
            share();
            return;
        }
        setContentView(R.layout.share_to_igm);
        int pasteTitle = getIntent().getIntExtra("pasteTitle", 0);
        ImageView titleView = (ImageView) findViewById(R.id.iv_paste_title);
        if (pasteTitle != 0) {
            titleView.setImageResource(pasteTitle);
        } else {
            titleView.setVisibility(View.GONE);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(getShareFile().getAbsolutePath());
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.iv_share_image)).setImageBitmap(bitmap);
        }
        ((TextView) findViewById(R.id.tv_share_caption)).setText(captionText);
        findViewById(R.id.tv_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        findViewById(R.id.tv_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private File getShareFile() {
        return new File(getFilesDir(), "share.jpg");
    }

    void share() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("caption", captionText));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getShareFile()));
        intent.putExtra(Intent.EXTRA_TEXT, captionText);
        intent.setPackage(INSTAGRAM_PACKAGE);
        try {
            startActivity(intent);
            setResult(1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.share_instagram_missing, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
