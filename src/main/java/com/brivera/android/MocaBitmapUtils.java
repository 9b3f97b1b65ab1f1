package com.brivera.android;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

class MocaBitmapUtils {
    /**
     * The quality argument has no effect because PNG is lossless.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
        return stream.toByteArray();
    }

    //YV12 To NV21
    public static byte[] YV12toNV21(byte[] input, int width, int height) {
        // Copies Y unchanged, then interleaves two quarter-size chroma planes. The plane at
        // size+quarter fills even slots and the plane at size fills odd slots. For 4x4 input, the
        // planes start at 16 and 20 and the pairs fill 16..23.
        byte[] output = new byte[input.length];
        int size = width * height;
        int quarter = size / 4;
        int vPosition = size + quarter; // This is where V starts
        int uPosition = size; // This is where U starts
        System.arraycopy(input, 0, output, 0, size); // Y is same
        for (int i = 0; i < quarter; i++) {
            output[size + i * 2] = input[vPosition + i]; // For NV21, V first
            output[size + i * 2 + 1] = input[uPosition + i]; // For U
        }
        return output;
    }

    //Collect YV12 data from Image
    public static byte[] getBytesFromYV12Image(Image image) {
        // Packs the cropped planes back to back: Y at 0, plane 1 at yArea and plane 2 at
        // yArea*1.25. For 640x480, those offsets are 307200 and 384000.
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        final int offset = 0;
        int yArea = (width * height);

        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
        // Sized by the Y plane's stride. A chroma row read into it must fit within that length.
        byte[] rowData = new byte[planes[0].getRowStride()];
        int startOffset = 0;

        for (int i = 0; i < planes.length; i++) {
            if (i == 0) {
                startOffset = offset;
            } else if (i == 1) {
                startOffset = offset + yArea;
            } else if (i == 2) {
                startOffset = (int) (yArea * 1.25);
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // For multi-planar yuv images, assuming yuv420 with 2x2 chroma subsampling.
            int w = (i == 0) ? width : width / 2;
            int h = (i == 0) ? height : height / 2;
            // Moves to the crop origin, with coordinates halved for the chroma planes.
            buffer.position(crop.top / (i == 0 ? 1 : 2) * rowStride + crop.left / (i == 0 ? 1 : 2) * pixelStride);
            for (int row = 0; row < h; row++) {
                int length;
                if (pixelStride == 1) {
                    // Special case: optimized read of the entire row
                    length = w;
                    buffer.get(data, startOffset, length);
                    startOffset += length;
                } else {
                    // Generic case: should work for any pixelStride but slower.
                    // Use intermediate buffer to avoid read byte-by-byte from
                    // DirectByteBuffer, which is very bad for performance
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[startOffset++] = rowData[col * pixelStride];
                    }
                }
                // Advance buffer the remainder of the row stride, unless on the last row.
                // Otherwise, this will throw an IllegalArgumentException because the buffer
                // doesn't include the last padding.
                if (h - row != 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }

        return data;
    }

    /**
     * Handles angles of 90, 180 and 270; any other angle returns an unchanged copy. Output keeps
     * the input width and height, so 90 and 270 scale coordinates across the axes rather than
     * transposing them.
     */
    public static byte[] rotateNV21Data(byte[] data, int width, int height, int angle) {
        byte[] output = new byte[data.length];

        final boolean swap = angle == 90 || angle == 270;
        final boolean yflip = angle == 90 || angle == 180;
        final boolean xflip = angle == 270 || angle == 180;
        for (int j = 0; j < width; j++) {
            for (int i = 0; i < height; i++) {
                int xo = j;
                int yo = i;
                int w = width;
                int h = height;
                int xi = xo;
                int yi = yo;
                if (swap) {
                    xi = w * yo / h;
                    yi = h * xo / w;
                }
                if (yflip) {
                    yi = h - yi - 1;
                }
                if (xflip) {
                    xi = w - xi - 1;
                }
                output[w * yo + xo] = data[w * yi + xi];
                // Each pixel also writes the V/U pair of its 2x2 block, so every pair is written
                // four times with the same source. Pairs sit at fs + (y/2 * w/2 + x/2) * 2.
                int fs = w * h;
                xi = (xi >> 1);
                yi = (yi >> 1);
                xo = (xo >> 1);
                yo = (yo >> 1);
                w = (w >> 1);
                // adjust for interleave here
                int ui = fs + (yi * w + xi) * 2;
                int uo = fs + (yo * w + xo) * 2;
                // and here
                int vi = ui + 1;
                int vo = uo + 1;
                output[uo] = data[ui];
                output[vo] = data[vi];
            }
        }

        return output;
    }
}
