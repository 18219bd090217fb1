/*
 * Stand-in for the BurstLinker GIF encoder: writes a real animated GIF through javax.imageio's GIF
 * writer, one frame for each connect with its delay.
 */
package com.bilibili.burstlinker;

import android.graphics.Bitmap;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class BurstLinker {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private ImageWriter writer;
    private ImageOutputStream output;

    /** Starts a GIF at path; width, height and threads are the encoder's hints. */
    public void init(int width, int height, String path, int threads) throws IOException {
        File file = new File(path);
        file.delete();
        output = ImageIO.createImageOutputStream(file);
        writer = ImageIO.getImageWritersByFormatName("gif").next();
        writer.setOutput(output);
        writer.prepareWriteSequence(null);
    }

    /** Adds the bitmap as the next frame, shown for delayMs milliseconds. */
    public void connect(Bitmap bitmap, int quantizer, int dither, int left, int top, int delayMs) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", String.valueOf(delayMs / 10));
        control.setAttribute("transparentColorIndex", "0");
        IIOMetadataNode root = new IIOMetadataNode(format);
        root.appendChild(control);
        metadata.mergeTree(format, root);
        writer.writeToSequence(new IIOImage(image, null, metadata), null);
    }

    /** Ends the GIF; safe when init never ran. */
    public void release() {
        try {
            if (writer != null) {
                writer.endWriteSequence();
                output.close();
            }
        } catch (IOException | IllegalStateException e) {
            Log.e("BurstLinker", "closing the GIF failed: " + e);
        }
        writer = null;
    }
}
