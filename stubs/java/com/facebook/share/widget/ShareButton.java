// Stand-in for Facebook share (com.facebook.share.widget.ShareButton): a plain Button, written in
// layouts, that keeps the content given to it. Tapping it shares nothing.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;

public class ShareButton extends Button {
    private ShareLinkContent shareContent;

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShareContent(ShareLinkContent shareContent) {
        this.shareContent = shareContent;
    }
}
