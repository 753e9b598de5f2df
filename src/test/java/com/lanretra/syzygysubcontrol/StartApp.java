/*
 * Launches MainActivity as a normal start would, with a StandInSubwoofer advertising, and waits
 * for the subwoofer to be listed. It then saves a PNG of the whole window and prints each list row
 * to standard output. This is a manual aid: it asserts nothing.
 */
package com.lanretra.syzygysubcontrol;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.standin.StandInSubwoofer;
import com.lanretra.syzygysubcontrol.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with the stand-in subwoofer in reach, and shows what the
 * discovery screen lists (README: "Start"). The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = AppHost.settingsOn();
        StandInSubwoofer subwoofer = new StandInSubwoofer(app, "00:11:22:33:44:55", "Syzygy Sub", 65, "SB-1000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        subwoofer.advertise();
        // Settles at most ten times, stopping as soon as getDevices has an entry, so the loop
        // always ends. If discovery never lands, the picture and listing show the list without the
        // subwoofer.
        for (int i = 0; i < 10 && activity.getDevices().isEmpty(); i++) {
            AppHost.settle();
        }

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // size from the layout that setup() ran.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist.
        File png = new File("target/discovery-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ListView subwoofers = activity.findViewById(R.id.subwoofer_list);
        System.out.println("Discovery screen (" + png.getPath() + "):");
        for (int i = 0; i < subwoofers.getAdapter().getCount(); i++) {
            Object row = subwoofers.getAdapter().getItem(i);
            // DeviceEntity rows print name, address and volume; any other row prints through its
            // toString.
            System.out.println(row instanceof DeviceEntity
                    ? "  " + ((DeviceEntity) row).getName() + "  " + ((DeviceEntity) row).getAddress()
                    + "  volume " + ((DeviceEntity) row).getVolume()
                    : row);
        }
    }
}
