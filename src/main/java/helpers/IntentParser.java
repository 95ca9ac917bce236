/*
 * Reduces an incoming intent to a Result that callers read without null checks. ACTION_VIEW with
 * data fills the link fields, ACTION_SEND fills the text fields, and a null intent gives an empty
 * Result. Every string defaults to "". An intent carries one action, so at most one branch
 * applies.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

public class IntentParser {

    public static class Result {
        public boolean hasLink = false;
        public Uri linkUri;
        /* the link's host: "amk" restores a purchase */
        public String linkType = "";
        /* the link's last path segment */
        public String linkValue = "";

        public boolean hasText = false;
        /* the shared subject */
        public String text = "";
        /* the shared text */
        public String extraText = "";
    }

    public static Result parse(Context context, Intent intent){
        Result result = new Result();
        if(intent == null) return result;

        if(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null){
            Uri uri = intent.getData();
            result.hasLink = true;
            result.linkUri = uri;
            result.linkType = Objects.toString(uri.getHost(), "");
            result.linkValue = Objects.toString(uri.getLastPathSegment(), "");
        }

        if(Intent.ACTION_SEND.equals(intent.getAction())){
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            // True when either extra is present, even if it is blank. No trimming happens here.
            result.hasText = subject != null || text != null;
            result.text = Objects.toString(subject, "");
            result.extraText = Objects.toString(text, "");
        }

        return result;
    }
}
