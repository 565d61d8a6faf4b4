/*
 * Renders pages for the e-ink back screen in black on white, and builds a loading page whose
 * spinner image turns a further step on each call. Each loading render starts BackScreenService
 * with a draw-image action marked as a partial update. It then returns the inflated loader layout
 * drawn into a bitmap of the requested size.
 */
package ru.lanvivan.reader.eink_yotaphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.lanvivan.reader.BitmapRenderer;
import ru.lanvivan.reader.LanvivanApp;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.services.BackScreenService;

public class YotaBitmapRenderer extends BitmapRenderer {
    /**
     * Counts loading pages rendered so far; each call's spinner angle comes from it.
     */
    int renderCounter = 0;
    public YotaBitmapRenderer(Context context) {
        super(context);
        setEinkOnOff(true);
    }

    @Override
    protected int getTextColor(){
        return Color.BLACK;
    }

    @Override
    protected int getBackgroundColor(){
        return Color.WHITE;
    }

    @Override
    protected Bitmap renderLoadingPage(int width, int height, float textSize, Typeface typeface) {
        View loader = LayoutInflater.from(getContext()).inflate(R.layout.loader_eink, null);

        loader.setBackgroundColor(getBackgroundColor());
        TextView tv = (TextView)loader.findViewById(R.id.loader_eink_text);
        tv.setTypeface(LanvivanApp.getDefault().getFonts().getPositionIndicatorFont().getTypeface(false, false));
        tv.setTextColor(getTextColor());

        ImageView img = (ImageView)loader.findViewById(R.id.loader_eink_img);
        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.eink_loader_static);
        Matrix m = new Matrix();
        // Java's remainder keeps the sign, so the angle stays negative or zero: counter 0 gives 0,
        // 1 gives -30, 13 gives -390 % 360 = -30, so the image cycles through twelve positions.
        m.setRotate(renderCounter*(-30)%360);
        Bitmap rotatedBmp = Bitmap.createBitmap(bmp,
                0, 0, bmp.getWidth(), bmp.getHeight(), m, false);

        // crop the rotated bitmap back to the original size around its center
        int off = (rotatedBmp.getWidth()-bmp.getWidth())/2;
        Bitmap result = Bitmap.createBitmap(rotatedBmp, off, off, bmp.getWidth(), bmp.getHeight());
        img.setImageBitmap(result);
        // Incremented after use, so the first loading page shows the unrotated image.
        renderCounter++;

        Intent intent = new Intent(getContext(), BackScreenService.class);
        intent.setAction("com.yotadevices.apps.ACTION_DRAW_IMAGE");
        // The service is started before the bitmap is returned, so this request does not carry the
        // returned bitmap.
        intent.putExtra("ru.lanvivan.reader.services.BackScreenService.EXTRA_REQUEST_PARTIAL_UPDATE", true);
        getContext().startService(intent);

        return BackScreenService.bitmapFromView(loader, width, height);

    }
}
