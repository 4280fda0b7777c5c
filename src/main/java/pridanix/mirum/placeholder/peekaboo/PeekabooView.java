/*
 * Debug tile that draws either a bitmap snapshot of a view controller's view or a semi-transparent
 * coloured panel of text lines. The panel describes an article's storage, index, tiles, lifecycle
 * and download state. getColor turns the download state in PeekabooInfo into the background
 * colour. setOperation subscribes to an operation's progress signal; the handler stores a
 * whole-number progress and posts a redraw. onMeasure records the size that the snapshot is scaled
 * into, and a tile with no info or no controller shows only its header.
 */
package pridanix.mirum.placeholder.peekaboo;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.collectionview.controller.ArticleViewController;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.signal.Signal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class PeekabooView extends View implements HasOnGestureListener {
	/**
	 * All five colours use alpha 128. Green means downloaded or completed, blue means initialized
	 * or active, yellow means paused, red means failed or cancelled, and DEFAULT covers every
	 * other case.
	 */
	public static final int DEFAULT = Color.argb(128, 0, 0, 0);
	public static final int GREEN = Color.argb(128, 0, 255, 0);
	public static final int BLUE = Color.argb(128, 0, 0, 255);
	public static final int RED = Color.argb(128, 255, 0, 0);
	public static final int YELLOW = Color.argb(128, 255, 255, 0);
	
	private PeekabooInfo _info;
	private String _header = "";
	private int _width;
	private int _height;
	/**
	 * Chooses in onDraw between the bitmap snapshot and the text panel.
	 */
	private boolean bShowContent;
	private Dimension _maxDimension;
	private Rect _previewBitmapRect = new Rect();
	private Paint _whiteTextPaint = new Paint();
	private int _downloadProgress;
	/**
	 * Converts the progress fraction to a whole number, so 0.374 becomes Math.round(37.4) = 37. A
	 * null operation or progress gives 0. postInvalidate is used because it may be called from a
	 * thread other than the UI thread.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			OperationProgress progress = (operation == null) ? null : operation.getProgress();
			_downloadProgress = (progress == null) ? 0 : (int)Math.round(progress.getProgressPercent() * 100);
			postInvalidate();
		}
	};
	private Operation<OperationProgress> _operation;

	protected PeekabooView() {
		super(null);
		_whiteTextPaint.setColor(Color.WHITE);
	}

	public void setMaxSize(Dimension maxDimension) {
		_maxDimension = maxDimension;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ((_info != null) && (_info.viewController != null)) {
			if (bShowContent) {
				// The snapshot is drawn at the maximum dimension and then stretched into the
				// measured rectangle, so _maxDimension must be set first.
				Bitmap bitmap = loadBitmapFromView(_info.viewController.getView(), _width, _height);
				canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
			}
			else {
				int x = 0;
				int y = 0;
				// Each text line sits 30 pixels below the last. y is increased before each draw,
				// so the first baseline is at 30.
				int dy = 30;
				int bgColor = getColor(_info);
				
				if (_info.viewController instanceof ArticleViewController) {
					ArticleViewController avController = (ArticleViewController)_info.viewController;
					// Casts the controller's content element to Article, so article controllers
					// must hold an Article.
					Article article = (Article)avController.getCollectionElement().getContentElement();
					int index = avController.getCollectionElement().getIndex();
					boolean isLegacy = article.isLegacyFolioFormat();
					String storageID = article.getLocalStorageId();
					int numTiles = (article.getTiles() != null) ? article.getTiles().size() : 0;
					canvas.drawColor(bgColor);
					canvas.drawText(_header, x+10, y+=dy, _whiteTextPaint);
					canvas.drawText("isLegacy: " + (isLegacy ? "1" : "0"),
							x+10, y+=dy, _whiteTextPaint);
					// Shows only the first eight characters of the storage id, so a non-null id
					// needs at least eight characters.
					canvas.drawText("storageID: "
							+ ((storageID != null) ? storageID.substring(0, 8) : "N/A"),
							x+10, y+=dy, _whiteTextPaint);
					canvas.drawText("index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize),
							x+10, y+=dy, _whiteTextPaint);
					canvas.drawText("numTiles: " + Integer.toString(numTiles), x+10, y+=dy, _whiteTextPaint);
					canvas.drawText("lifecycleState: " + ((_info.state != null) ? _info.state.toString() : "N/A"),
							x+10, y+=dy, _whiteTextPaint);
				
					canvas.drawText("accessState: " + article.getAccessState(), x+10, y+=dy, _whiteTextPaint);
					// A green tile always reports 100, whatever the last stored progress was.
					canvas.drawText("DL_Progress: " + Integer.toString(bgColor == GREEN ? 100 : _downloadProgress),
							x+10, y+=dy, _whiteTextPaint);				
					
					// With no operation, the downloaded flag alone chooses between DOWNLOADED and
					// UNKNOWN.
					if(_info.operation == null) {
						canvas.drawText("DL_State: " 
								+ (_info.downloaded ? "DOWNLOADED" : "UNKNOWN"),
								x+10, y+=dy, _whiteTextPaint);
					}
					else {
						canvas.drawText("DL_State: " + _info.operation.getState().toString(),
								x+10, y+=dy, _whiteTextPaint);
					}
					
					// The duration line appears only for green tiles, and a duration of 0 prints
					// "N/A".
					if(bgColor == GREEN) {
						canvas.drawText("DL_Dur: "
								+ ((_info.downloadDuration == 0) ? "N/A" : Long.toString(_info.downloadDuration)),
								x+10, y+=dy, _whiteTextPaint);				
					}
				}
				else {
					// Controllers that are not article controllers get only the header and the
					// download lines.
					canvas.drawColor(bgColor);
					canvas.drawText(_header, x+10, y+=dy, _whiteTextPaint);
					if(_info.operation == null) {
						canvas.drawText("DL_State: " 
								+ (_info.downloaded ? "DOWNLOADED" : "UNKNOWN"),
								x+10, y+=dy, _whiteTextPaint);
					}
					else {
						canvas.drawText("DL_State: " + _info.operation.getState().toString(),
								x+10, y+=dy, _whiteTextPaint);
					}
					
					if(bgColor == GREEN) {
						canvas.drawText("DL_Dur: "
								+ ((_info.downloadDuration == 0) ? "N/A" : Long.toString(_info.downloadDuration)),
								x+10, y+=dy, _whiteTextPaint);				
					}
				}
			}
		}
		else {
			int y = 0;
			int x = 0;
			int dy = 30;

			// With no info or no controller, the tile shows the DEFAULT colour and its header.
			canvas.drawColor(DEFAULT);
			canvas.drawText(_header, x+10, y+=dy, _whiteTextPaint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stores the size from the specs and makes it the destination rectangle used for the
		// snapshot in onDraw.
		_width = MeasureSpec.getSize(widthMeasureSpec);
		_height = MeasureSpec.getSize(heightMeasureSpec);
		
		_previewBitmapRect.set(0, 0, _width, _height);
	}
	
	// This function takes a view, and creates a bitmap image from it
	private Bitmap loadBitmapFromView(View v, int width, int height) {
	    // The bitmap is sized by _maxDimension, not by the measured size. RGB_565 stores no alpha,
	    // so transparent areas of the view come out opaque.
	    Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
	    Canvas c = new Canvas(b);
	    v.draw(c);
	
	    return b;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		// The tile supplies no gesture listener.
		return null;
	}
	
	/**
	 * Moves the progress handler from the old operation to the new one and fires it once so the
	 * tile refreshes, with null when cleared. Passing the current operation again does nothing.
	 */
	public void setOperation(Operation<OperationProgress> operation) {
		if (_operation != operation) {
			if (_operation != null) {
				_operation.getProgressSignal().remove(_progressChangeHandler);
			}
			
			_operation = operation;

			if (_operation != null) {
				_operation.getProgressSignal().add(_progressChangeHandler);
			}
			
			_progressChangeHandler.onDispatch(_operation);
		}
	}
	
	/**
	 * A true downloaded flag always gives GREEN. Otherwise the operation's state picks the colour,
	 * so a non-downloaded tile whose operation is PAUSED turns YELLOW. States not listed, or a
	 * missing operation, keep DEFAULT.
	 */
	private int getColor(PeekabooInfo info) {
		int color = (info.downloaded ? GREEN : DEFAULT);
		
		if (!info.downloaded && info.operation != null) {
			switch(info.operation.getState()) {
			case INITIALIZED:
			case ACTIVE:
				color = BLUE;
				break;
			case PAUSED:
				color = YELLOW;
				break;
			case COMPLETED:
				color = GREEN;
				break;
			case FAILED:
			case CANCELLED:
				color = RED;
				break;
			default:
				break;
			}
		}

		return color;
	}
}
