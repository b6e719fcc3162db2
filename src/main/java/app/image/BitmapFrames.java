package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.form.logic.Field2;
import app.form.logic.Tagged;
import app.image.loader.BitmapLoader;
import app.ui.util.ActivityLauncher;

import java.io.ByteArrayOutputStream;

/**
 * Class that manages a range of bitmap frames and their thumbnails.
 */
public class BitmapFrames implements Tagged {
	
	public Bitmap[] frames;
	
	public Bitmap[] thumbnails;
	
	/**
	 * Loads the bitmaps from a byte array containing a list of byte arrays.
	 * This is framed by a count followed by that many byte arrays, and the result array set as the frames.
	 * @param src The encoded frames, or null.
	 */
	public void setFrames(byte[] src){
		if (src == null){
			frames = null;
			return;
		}
		ByteReader buf = ActivityLauncher.readBuffer(src);
		int len = buf.readInt();
		// A count of zero or less leaves frames null instead of an empty array.
		if (len > 0){
			frames = new Bitmap[len];
			for (int i=0;i<len;i++){
				byte[] code = buf.readBytes();
				// Null entries and undecodable bytes both leave a null slot, keeping indices
				// aligned.
				frames[i] = code == null ? null : BitmapFactory.decodeByteArray(code, 0, code.length);
			}
		} else {
			frames = null;
		}
	}
	
	/**
	 * Loads the thumbnails from a byte array containing a list of byte arrays.
	 * This is framed by a count followed by that many byte arrays, and the result array set as the thumbnails.
	 * @param src The encoded thumbnails, or null.
	 */
	public void setThumbnails(byte[] src){
		if (src == null){
			thumbnails = null;
			return;
		}
		ByteReader buf = ActivityLauncher.readBuffer(src);
		int len = buf.readInt();
		// A count of zero or less leaves thumbnails null instead of an empty array.
		if (len > 0){
			thumbnails = new Bitmap[len];
			for (int i=0;i<len;i++){
				byte[] code = buf.readBytes();
				thumbnails[i] = code == null ? null : BitmapFactory.decodeByteArray(code, 0, code.length);
			}
		} else {
			thumbnails = null;
		}
	}
	
	/**
	 * Encodes the frames array as a byte array.
	 * @return The encoded frames.
	 */
	public byte[] encodeFrames(){
		if (frames == null)
			return null;
		PacketBuilder buf = new PacketBuilder();
		// The count is written first so setFrames can read back the same number of entries.
		buf.appendInt(frames.length);
		for (Bitmap bmp: frames){
			byte[] code;
			if (bmp == null){
				code = null;
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 70 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 70, out);
				code = out.toByteArray();
			}
			// A null bitmap is written as a null entry so positions stay aligned on decode.
			buf.appendBytes(code);
		}
		return buf.toBytes();
	}
	
	/**
	 * Encodes the thumbnails array as a byte array.
	 * @return The encoded thumbnails.
	 */
	public byte[] encodeThumbnails(){
		if (thumbnails == null)
			return null;
		PacketBuilder buf = new PacketBuilder();
		buf.appendInt(thumbnails.length);
		for (Bitmap bmp: thumbnails){
			byte[] code;
			if (bmp == null){
				code = null;
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 70 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 70, out);
				code = out.toByteArray();
			}
			// A null bitmap is written as a null entry so positions stay aligned on decode.
			buf.appendBytes(code);
		}
		return buf.toBytes();
	}
	
	/**
	 * Loads one frame bitmap from the shared file that the field's code values and the thumbs flag
	 * select.
	 */
	public static Bitmap decodeFrame(Field2 f, boolean thumbs){
		return BitmapLoader.loadBitmap(ActivityLauncher.getSharedFile(f.asCodeValues(), Boolean.valueOf(thumbs)));
	}
	

}
