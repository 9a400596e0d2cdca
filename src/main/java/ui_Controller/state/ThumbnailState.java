/*
 * Holds thumbnail loading state: start and end times for load, decode and render, the decoded
 * bitmap and its metadata, the media buffers, cache hit and miss counters, and the visible
 * indices.
 */
package ui_Controller.state;

import GeneralFunction.buffer.Marker;
import GeneralFunction.buffer.PooledBuffer;
import GeneralFunction.thumbnail.ThumbnailInfo;

import ThirdParty.metadata.ThumbnailMeta;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ThumbnailState {
	public int thumbIndex = 0;
	public long loadStart = 0;
	public long loadEnd = 0;
	public long decodeStart = 0;
	public long decodeEnd = 0;
	public long renderStart = 0;
	public long renderEnd = 0;
	public ThumbnailInfo thumbnailInfo = null;
	public ThumbnailMeta thumbnailMeta = null;
	public Bitmap thumbnailBitmap = null;
	public Marker mediaItem = null;
	public ArrayList<PooledBuffer> mediaList = null;
	public boolean isCached = false;
	public boolean isDecoding = false;
	public int cacheHits = 0;
	public int cacheMisses = 0;
	public int columns = 1;
	public ArrayList<Integer> visibleIndices = new ArrayList<Integer>();
	
	public ThumbnailState() {
		// Only mediaList is created here; mediaItem, thumbnailInfo, thumbnailMeta and the bitmap
		// stay null until set.
		this.mediaList = new ArrayList<PooledBuffer>();
	}
}
