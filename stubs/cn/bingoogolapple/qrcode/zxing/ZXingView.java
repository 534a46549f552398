/* Stand-in for BGAQRCode's ZXingView (cn.bingoogolapple.qrcode), written for this project: the scanner view the layout names. */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/**
 * Unlike the library's, this class decodes no camera frames with ZXing.
 */
public class ZXingView extends QRCodeView {
    public ZXingView(Context context) {
        super(context);
    }

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
