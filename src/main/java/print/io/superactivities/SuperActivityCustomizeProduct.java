/*
 * Gathers the photos passed to this screen, puts a copy of each in the app's external pictures
 * directory, and shows them as thumbnails in a horizontal strip. Each thumbnail can be dragged
 * onto the product view. onCreate fills two ordered maps from the "photos" extra (or from a cart
 * item's stored JSON) and from "preselectedPhotos", and creates the main-thread handlers.
 * loadPhotos then runs a background thread that copies local files or starts per-photo downloads,
 * and these post view, progress and completion messages to the handlers. The handlers attach cells
 * to the strip, show the cached file, enable dragging and record the cell in loadedHolders.
 */
package print.io.superactivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityImageUpload;
import print.io.ActivitySideMenu;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.view.CustomizeProductView;

import unnamed.CustomizeProductHolder;
import unnamed.DropboxImageLoader;
import unnamed.DropboxSession;
import unnamed.ImageLoader;
import unnamed.UrlImageLoader;
import unnamed.Logger;
import unnamed.R;

/**
 * thumbnailStrip, customizeProductView, dragLayer and the other protected views are used here but
 * never assigned in this class, so they need to be set before photos are loaded or dragged.
 */
public class SuperActivityCustomizeProduct extends ActivitySideMenu {

	protected RelativeLayout dragLayer;

	protected RelativeLayout editImageLayout;

	protected HorizontalScrollView photosScrollView;
    /**
     * Receives every thumbnail cell through addViewHandler; createThumbnailHolder skips posting
     * when this is null, but addThumbnailWithLoader does not check.
     */
    protected LinearLayout thumbnailStrip;
    protected LinearLayout previewDetailsLayout;

    /**
     * Ordered by insertion, which is the order a loadPhotos run walks the photos and so the order
     * in which most cells reach the strip.
     */
    protected LinkedHashMap<String, GenericPhoto> selectedPhotos;
    protected LinkedHashMap<String, GenericPhoto> preselectedPhotos;
    /**
     * Cells whose image is on disk and draggable; loadedHandler adds to it on the main thread and
     * addThumbnailWithLoader adds to it on the loader thread.
     */
    protected ArrayList<ThumbnailHolder> loadedHolders;

    protected EditText phoneTypeEditText;
    protected EditText gridTypeEditText;
    protected EditText caseColorEditText;
    protected EditText caseTypeEditText;

    protected TextView phoneTypeLabel;
    protected TextView gridTypeLabel;
    protected TextView caseColorLabel;
    protected TextView caseTypeLabel;

    protected CustomizeProductView customizeProductView;

    /**
     * isProductMode decides whether customizeProductView is told about each finished photo; all
     * three flags decide what back does.
     */
    protected boolean isProductMode;
    protected boolean isNewProduct;
    protected boolean previewMode;

    /**
     * Set in onCreate from the app's external pictures directory; every cached image is written
     * here as the photo id plus ".jpg", and later steps rebuild that same path to display it.
     */
    private File cacheDir;
    /**
     * Shared loop variable of the loader thread; each download call gets it as an argument, so a
     * started download keeps its own photo when the loop moves on.
     */
    private GenericPhoto currentPhoto;

    private LoadListener loadListener;
    
    /**
     * The three handlers are created in onCreate on the main thread, so messages sent from
     * download threads are handled there, where views may be changed.
     */
    private Handler progressHandler;
    private Handler loadedHandler;
    private Handler addViewHandler;
    
    private OnClickListener backClickListener;
    
    private LayoutInflater inflater;

    /**
     * Display density, used to turn the 55 dp drag copy size into pixels.
     */
    private float density;
    
    /**
     * Largest thumbnail dimension, passed to both remote loaders and to
     * ImageLoader.setMaxDimension.
     */
    private final int thumbSize = 600;
    
    /**
     * Reassigned on each loadPhotos call, so only the newest loader thread is referenced.
     */
    private Thread loaderThread;
    
    /**
     * Null until downloadFromDropbox receives a session; the same callback creates dropboxLoader.
     */
    private DropboxSession session;

    private DropboxImageLoader dropboxLoader;
    private UrlImageLoader imageLoader;
    
    /**
     * Main-thread handler used to post refreshTask.
     */
    private Handler handler = null;
    
    /**
     * Held for a whole loadPhotos loop, so a second loadPhotos thread waits until the first has
     * dispatched all its photos.
     */
    private Object lock = new Object();
    
    /**
     * Inflates a loading cell, fills a holder with its views and starts the remote thumbnail
     * through the loader that matches the source. It runs on background threads, so attaching the
     * cell is left to addViewHandler.
     */
    private ThumbnailHolder createThumbnailHolder(GenericPhoto photo, boolean fromDropbox) {
    	ThumbnailHolder holder = new ThumbnailHolder();

    	View v = inflater.inflate(R.layout.item_image_loading, null);
    	holder.photo = photo;
    	
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.progress  = (ProgressBar) v.findViewById(R.id.progress);
        holder.shadeOverlay = (ImageView) v.findViewById(R.id.imageview_shade_overlay);
        holder.checkIcon = (ImageView) v.findViewById(R.id.imageview_check);
        
        if (!fromDropbox) {

        	imageLoader.display(photo.getThumbnailUrl(), holder.image,
                    R.drawable.placeholder_image_upload, thumbSize);
        } else {
        	
        	dropboxLoader.displayImage(photo.getThumbnailUrl(), holder.image, 
        			R.drawable.placeholder_image_upload, thumbSize);
        }
        
        // Starts the bar at zero; postProgress raises it as bytes arrive.
        holder.progress.setProgress(0);

        if(thumbnailStrip != null) {
        	Message m = new Message();
        	m.obj = v;
        	addViewHandler.sendMessage(m);
        }
        
        return holder;
    }
    
    /**
     * Deletes the cached images, drops the "photos" extra so openImageUpload does not forward it,
     * and clears every subimage of the product in CustomizeProductHolder before opening the upload
     * screen.
     */
    private void resetAndReturn() {
		clearCacheDir();
		getIntent().removeExtra("photos");
		
		if(CustomizeProductHolder.customizeProduct != null) {
			for(CustomizeProductSubimage subimage : CustomizeProductHolder.customizeProduct.getSubimages()) {
				subimage.clear();
			}
		}
		
		openImageUpload();
    }
    
    /**
     * Creates the cell on the calling thread so its placeholder appears at once, then downloads
     * the full image on a new thread into cacheDir. Progress messages are posted while the image
     * downloads, and a loaded message is posted at the end.
     */
    private void downloadPhoto(final GenericPhoto photo) {
    	final ThumbnailHolder holder = createThumbnailHolder(photo, false);

		(new Thread() {
			
			@Override
			public void run() {
				try {
					
		        	// Until attachDragListener replaces it, touching the cell only shows a
		        	// not-ready toast; returning false leaves the event unconsumed.
		        	holder.image.setOnTouchListener(new View.OnTouchListener() {
		                public boolean onTouch(View v, final MotionEvent event) {
		                	
		                	Toast.makeText(getApplicationContext(), 
		                			R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
		            
		                    return false;
		                }
		            });
		        		        	
					URL url = new URL(photo.getImageUrl());
					URLConnection connection = url.openConnection();
	
					// this will be useful so that you can show a typical 0-100% progress bar
					int fileLength = connection.getContentLength();
					
		            // download the file
		            InputStream input = new BufferedInputStream(connection.getInputStream());
		            OutputStream output = new FileOutputStream(new File(cacheDir.getAbsolutePath(), 
		            		photo.getId() + ".jpg"));
					
					
					// Reads in 1024-byte chunks; each read posts one progress message.
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						// Percent is total * 100 / fileLength with total a long, so the product
						// cannot overflow int: 51200 of 204800 bytes gives 5120000 / 204800 = 25.
						total += count;
						// publishing the progress....
						postProgress(holder, (int) (total * 100 / fileLength));
				
						output.write(data, 0, count);
					}
									
					output.flush();
					output.close();
					input.close();
	
					// This call runs on the download thread, not on the thread that owns
					// customizeProductView.
					if(isProductMode) {
						
						customizeProductView.onPhotoLoaded(photo.getId());
					}
					
					// Sent only after the file is complete and closed, so loadedHandler displays a
					// finished file.
					postLoaded(holder);

					
				} catch (Exception e) {
					// Any failure (URL, network or disk) is only printed; the cell keeps its
					// not-ready listener and progress bar.
					e.printStackTrace();
				}
		}
	}).start();
	}

	/**
	 * Moves the holder to loadedHandler so display, drag setup and the loadedHolders update happen
	 * on the main thread.
	 */
	private void postLoaded(ThumbnailHolder h) {
		Message m = new Message();
		m.obj = h;
		loadedHandler.sendMessage(m);

	}
	/**
	 * Sends the bar in obj and the percentage in arg1; cells whose layout has no progress bar get
	 * no messages.
	 */
	private void postProgress(ThumbnailHolder h, int p) {
		if (h.progress != null) {
			Message m = new Message();
			m.obj = h.progress;
			m.arg1 = p;

			progressHandler.sendMessage(m);
		}
	}
	
	/**
	 * Same download-to-cache flow as downloadPhoto, but over a connection signed with the Dropbox
	 * session. Without a session it requests one and returns. The callback stores the session,
	 * builds dropboxLoader and calls this method again, and that second call proceeds to the
	 * download.
	 */
	private void downloadFromDropbox(final GenericPhoto photo) {
		
		(new Thread() {
			
			@Override
			public void run() {
				try {
					if (session == null) {
						
						Dropbox.requestSession(
								SuperActivityCustomizeProduct.this, 
								new DropboxSession.DropboxSessionCallback() {

							@Override
							public void onSessionReady(DropboxSession session) {
								SuperActivityCustomizeProduct.this.session = session;
								dropboxLoader = new DropboxImageLoader(
										SuperActivityCustomizeProduct.this, session);
								
								downloadFromDropbox(photo);
							}
						});
						return;
					}
					
					// The cell is made only after a session exists, because its thumbnail goes
					// through dropboxLoader, which the session callback creates.
					final ThumbnailHolder holder = createThumbnailHolder(photo, true);
					
					holder.image.setOnTouchListener(new View.OnTouchListener() {
		                public boolean onTouch(View v, final MotionEvent event) {
		                	
		                	Toast.makeText(getApplicationContext(), 
		                			R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
		            
		                    return false;
		                }
		            });
		
					URLConnection connection = RestClient.getOAuthHttpURLConnection(
							photo.getImageUrl(), null, session);
	
					// this will be useful so that you can show a typical 0-100% progress bar
					int fileLength = connection.getContentLength();
					
		            // download the file
		            InputStream input = new BufferedInputStream(connection.getInputStream());
		            OutputStream output = new FileOutputStream(new File(cacheDir.getAbsolutePath(), 
		            		photo.getId() + ".jpg"));
					
					
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						postProgress(holder, (int) (total * 100 / fileLength));
				
						output.write(data, 0, count);
					}
									
					output.flush();
					output.close();
					input.close();
	
					if(isProductMode) {
						
						customizeProductView.onPhotoLoaded(photo.getId());
					}
					
					postLoaded(holder);

					
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}).start();
	}
    
    /**
     * Replaces the not-ready listener with one where a mostly vertical move lifts a translucent
     * copy of the image into dragLayer, which is dropped on customizeProductView on release. A
     * mostly horizontal move is left to the parent so the strip can scroll.
     */
    private void attachDragListener(ThumbnailHolder holder) {
    	
    	final ThumbnailHolder h = holder;
		
		h.image.setOnTouchListener(new View.OnTouchListener() {
			// State for one gesture on this cell, kept across events; dragging turns true on the
			// first qualifying move and false again on up or cancel.
			ImageView dragImage = null;
			PointF startPoint = new PointF();
			PointF touchPoint = new PointF();
			PointF rawPoint = new PointF();
			
			RelativeLayout.LayoutParams dragParams;
			boolean dragging = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchPoint.x = event.getX();
				touchPoint.y = event.getY();
				rawPoint.x = event.getRawX();
				rawPoint.y = event.getRawY();				
		        // A new 55 dp square is built for every event and applied only while a copy is
		        // floating; at density 2.0 it is 110 px.
		        dragParams = new RelativeLayout.LayoutParams(
		        		(int) (55 * density), (int) (55 * density));
				
				switch(event.getAction()) {
				// Keeps the press point in cell coordinates; every later move is measured against
				// it.
				case MotionEvent.ACTION_DOWN:
					customizeProductView.onThumbnailPressed();
					startPoint.set(touchPoint);
					break;
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					customizeProductView.onThumbnailReleased();
					
					// A press released without dragging ends here and is consumed.
					if(!dragging) {
					
						return true;
					}
					
					if(dragImage != null) {
						// The image drops only if updateDropTarget reports a target under the
						// release point; the floating copy is removed either way.
						if(customizeProductView.updateDropTarget(rawPoint)) {
						
							customizeProductView.dropImage(dragImage, h);
						}

						dragLayer.removeView(dragImage);
						dragImage.setAlpha(255);
					}
					
					dragging = false;
					
					break;
				case MotionEvent.ACTION_MOVE:
					if(!dragging) {
						// Horizontal travel more than twice the vertical counts as scrolling: dx
						// 30, dy 10 gives 30 > 20, so the parent may intercept and no drag starts;
						// dx 10, dy 10 starts a drag. The test repeats on each move until a drag
						// begins.
						if(Math.abs(touchPoint.x - startPoint.x) > 2 * 
								Math.abs(touchPoint.y - startPoint.y)) {
							v.getParent().requestDisallowInterceptTouchEvent(false);
							return false;
						}
						
						dragging = true;
						// Stops the scroll view from taking the rest of the gesture once dragging
						// has begun.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						
						// A copy is made only when the cell's tag is a Bundle; its path and scale
						// go onto the copy's tag. With no tag the gesture still counts as
						// dragging, but nothing floats.
						Bundle tag = (Bundle) v.getTag();
						
						if(tag != null) {
						
							dragImage = new ImageView(v.getContext());
							dragImage.setAlpha(96);
							dragImage.setImageDrawable(((ImageView) v).getDrawable());
							
							Bundle dragTag = new Bundle();
							dragTag.putString("path", tag.getString("path"));
							dragTag.putInt("scale", tag.getInt("scale"));
							dragImage.setTag(dragTag);
							
							dragImage.setAdjustViewBounds(true);
							dragImage.setScaleType(ScaleType.CENTER_CROP);
												       
					        dragParams.leftMargin = (int) rawPoint.x;
					        dragParams.rightMargin = (int) -rawPoint.x;
					        dragParams.topMargin = (int) rawPoint.y;
					        dragParams.bottomMargin = (int) -rawPoint.y;
	        
							// Add the view to the relative layout
							dragLayer.addView(dragImage, dragParams);
						}
						
					} 
					
					// Also runs on the move that created the copy, so the margins set just above
					// are replaced at once by raw point minus press point: press at (20, 30) in
					// the cell with the finger at screen (300, 500) puts the copy at (280, 470).
					if(dragImage != null) {

				        dragParams.leftMargin = (int) (rawPoint.x - startPoint.x);
				        dragParams.rightMargin = (int) -(rawPoint.x - startPoint.x);
				        dragParams.topMargin = (int) (rawPoint.y - startPoint.y);
				        dragParams.bottomMargin = (int) -(rawPoint.y - startPoint.y);
				        
				        dragImage.setLayoutParams(dragParams);
					}
					
					// Keeps the target highlight following the finger; the case then falls through
					// to default, which only breaks.
					customizeProductView.updateDropTarget(rawPoint);
					
				default:
					break;
				}
				
				return true;
			}				

		});

    }
    
    
    /**
     * Builds a cell for a photo already in cacheDir and makes it ready at once. It shows the
     * cached file, hides the progress bar, attaches dragging, records the holder, and then posts
     * the view for attachment. It runs on the loader thread.
     */
    private ThumbnailHolder addThumbnailWithLoader(GenericPhoto photo) {
    	ThumbnailHolder holder = new ThumbnailHolder();

    	View v = inflater.inflate(R.layout.item_image_loading, null);
    	holder.photo = photo;
    	
        holder.image = (ImageView) v.findViewById(R.id.image);
        holder.progress  = (ProgressBar) v.findViewById(R.id.progress);
        holder.shadeOverlay = (ImageView) v.findViewById(R.id.imageview_shade_overlay);
        holder.checkIcon = (ImageView) v.findViewById(R.id.imageview_check);
        
        if((holder.photo != null) && (holder.image != null)) {
        	
			ImageLoader.displayImage(SuperActivityCustomizeProduct.this, 
				cacheDir.getAbsolutePath() + File.separatorChar + holder.photo.getId() + ".jpg", 
				holder.image, 0, false, loadListener);
        }
        
        if(holder.progress != null) {

        	holder.progress.setVisibility(View.GONE);
        }

        attachDragListener(holder);
        
    	loadedHolders.add(holder);

        Message m = new Message();
    	m.obj = v;
    	addViewHandler.sendMessage(m);
    	
        return holder;
    }
    
	/**
	 * @param backClickListener the backClickListener to set
	 */
	public void setBackClickListener(OnClickListener backClickListener) {
		this.backClickListener = backClickListener;
	}
	
	/**
	 * Starts a loader thread that walks source in order and dispatches each photo by service code:
	 * 16 copies a local file, 21 uses Dropbox, and 17 to 20 and 22 use downloadPhoto. Other codes
	 * are skipped. Downloads finish on their own threads, so the refresh posted at the end can
	 * come before them. loadedHandler posts another refresh for each finished download.
	 */
	protected void loadPhotos(final LinkedHashMap<String, GenericPhoto> source) {
		loaderThread = new Thread() {

			@Override
			public void run() {
				synchronized(lock) {
					// Loading images to strip
					for (String key : source.keySet()) {
						
						currentPhoto = source.get(key);
	                    
	                    Logger.debug("ID:" + currentPhoto.getId() + " size:" + currentPhoto.getWidth() + "x" + 
	                            currentPhoto.getHeight() + "  " + currentPhoto.getImageUrl());
	
	                    switch(currentPhoto.getService()) {
	                    
	                    // local file, copied into the cache directory
	                    case 16:
	                    	
	                    	try {
	                            // When the cache cannot be written, the photo gets no cell.
	                            if(cacheDir.canWrite()) {
	                            	File sourceFile = new File(currentPhoto.getImageUrl());
	                            	
	                            	if(sourceFile.exists()) {
		                            	FileInputStream fis = null;
		                            	FileOutputStream fos = null;
		                            	
		                            	try {
		    								fis = new FileInputStream(sourceFile);
		    								fos = new FileOutputStream(new File(cacheDir.getAbsolutePath(), 
		    					            		currentPhoto.getId() + ".jpg"));
		    								// Copies the whole file with one channel transfer,
		    								// starting at position 0.
		    								FileChannel src = fis.getChannel();
		    								FileChannel dst = fos.getChannel();
		    								dst.transferFrom(src, 0, src.size());
		    								src.close();
		    								dst.close();
		    							} catch (IOException e) {
		    								// a failed copy still gets a thumbnail
		    							} finally {
		    								if(fis != null) {
		    									try {
		    										fis.close();
		    									} catch (IOException e) {}
		    								}
		    								if(fos != null) {
		    									try {
		    										fos.close();
		    									} catch (IOException e) {}
		    								}
		    							}
	                            	
	                            		addThumbnailWithLoader(currentPhoto);
	                            
	                            		if(isProductMode) {
	
	                                		customizeProductView.onPhotoLoaded(currentPhoto.getId());
	                            		} 
	                            	}

	                            } else {
	                            	Logger.debug("Cannot write to SD!");
	                            }
	                            
	                        } catch(Exception e) {
	                        	e.printStackTrace();
	                        }
	                    	
							break;
							
	                    case 17:
	                    	
	                    	downloadPhoto(currentPhoto);
	                		break;
	                    	
	                    case 18:
	                    	                    
	                    	downloadPhoto(currentPhoto);

	                    	break;
	                    	
	                    case 19:

	                    	downloadPhoto(currentPhoto);
	                    	
	                    	break;
	                    	
	                    case 20:

	                    	downloadPhoto(currentPhoto);
	                    	
	                    	break;
	                    	
	                    // Dropbox
	                    case 21:

	                    	downloadFromDropbox(currentPhoto);

                		break;
	                    	
	                    case 22:
	
	                    	downloadPhoto(currentPhoto);
	                    	
	                    	break;
	                    }
	                }
					
					// Posted after every photo is dispatched, while the lock is still held.
					handler.post(refreshTask);
				}
			}
			
        };
        
        loaderThread.start();
	}
	
	/**
	 * @param loadListener the loadListener to set
	 */
	public void setLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
	}
	
	/**
	 * Deletes the files directly in cacheDir; delete results are not checked, and a null listing
	 * leaves the directory as it is.
	 */
	public void clearCacheDir() {
    	File[] files = cacheDir.listFiles();
    	
    	if(files != null) {
	    	for(File f : files) {
	
	    		f.delete();
	    	}
    	}
	}
	
	/**
	 * Logs each extra, then starts the upload screen with this intent's extras and finishes this
	 * screen. It needs extras with non-null values, because the logging loop calls toString on
	 * each one.
	 */
	public void openImageUpload() {
		Intent intent = new Intent(this, ActivityImageUpload.class);

		Bundle b = getIntent().getExtras();
		
		Set<String> keys = b.keySet();
		
		Logger.debug("Intent contents:");
		
		for(String key : keys) {
			
			Logger.debug(key + ":" + b.get(key).toString());
		}
		
		intent.putExtras(getIntent());
		
		startActivity(intent);
		finish();
		
	}
	
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			customizeProductView.refresh();
		}
		
	};
	
	/**
	 * @return Getter: loadedHolders
	 */
	public ArrayList<ThumbnailHolder> getLoadedHolders() {
		return loadedHolders;
	}
	
	/**
	 * Back behaves in one of three ways: a listener takes over, a mode closes the screen, or the
	 * upload flow is reset.
	 */
	@Override
	public void onBackPressed() {
		
		// A listener set through setBackClickListener replaces the default back handling and
		// receives a null view.
		if(backClickListener != null) {
			
			backClickListener.onClick(null);
			return;
		} 
		
		
		// In product, new-product or preview mode the screen closes with RESULT_CANCELED and the cache is
		// kept. Otherwise the cache is cleared and the upload screen is opened.
		if (isProductMode || isNewProduct || previewMode) {
			
			setResult(RESULT_CANCELED);
			
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		}
		
		resetAndReturn();
	}
	
	/**
	 * Views of one strip cell plus its photo. It is a non-static inner class, so each holder
	 * belongs to this activity instance.
	 */
	public class ThumbnailHolder {
		public GenericPhoto photo;
        public ImageView image;
        public ProgressBar progress;
        public ImageView shadeOverlay;
        public ImageView checkIcon;
		
	}
	
	/**
	 * Loaders, density, cache directory and maps are set up before the intent is read, because the
	 * bundle loops fill those maps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		density = getResources().getDisplayMetrics().density;

		imageLoader = new UrlImageLoader(this);
		ImageLoader.setMaxDimension(thumbSize);
		
		cacheDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		
		selectedPhotos = new LinkedHashMap<String, GenericPhoto>();
		preselectedPhotos = new LinkedHashMap<String, GenericPhoto>();
		loadedHolders = new ArrayList<ThumbnailHolder>();
		
		handler = new Handler();
        Intent intent = getIntent();
        
        if(intent!= null) {

            Bundle photosBundle = intent.getBundleExtra("photos");
            Bundle preselectedPhotosBundle = intent.getBundleExtra("preselectedPhotos");

            // Without a "photos" bundle the photos come from the cart item's two parallel lists,
            // where index i of the name list and of the JSON list describe one photo. An entry
            // whose JSON fails to parse is skipped, and this branch needs a "cart_item" extra.
            if(photosBundle == null) {
            	CartItem ci = intent.getParcelableExtra("cart_item");
            	photosBundle = new Bundle();
            	
            	for(int i = 0; i < ci.getSelectedPhotosNames().size(); i++) {
            		try {
						photosBundle.putParcelable(ci.getSelectedPhotosNames().get(i), 
								new GenericPhoto(new JSONObject(ci.getSelectedPhotosJson().get(i))));
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            }
            
            if(photosBundle != null) {
                for(String key : photosBundle.keySet()) {

                    selectedPhotos.put(key, (GenericPhoto) photosBundle.getParcelable(key));
                }
            }

            if(preselectedPhotosBundle != null) {
                for(String key : preselectedPhotosBundle.keySet()) {

                	preselectedPhotos.put(key, (GenericPhoto) preselectedPhotosBundle.getParcelable(key));
                }
            }

            // These handlers are created only when the activity has an intent. The posting
            // methods rely on them existing.
            addViewHandler = new Handler() {
            	@Override
            	public void handleMessage(Message msg) {
            		if(msg.obj instanceof View) {
            			View v = (View) msg.obj;
                    	// Each cell is as wide as its content and as tall as the strip.
                    	v.setLayoutParams(new ViewGroup.LayoutParams(
                    			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            			thumbnailStrip.addView(v);
            		}
            	}
            };

            progressHandler = new Handler() {
            	@Override
            	public void handleMessage(Message msg) {
            		if (msg.obj instanceof ProgressBar) {
            			
        				((ProgressBar)msg.obj).setProgress(msg.arg1);
            		} 
            	}
            };
            
            
            loadedHandler = new Handler() {
            	@Override
            	public void handleMessage(Message msg) {
            		// Completes a downloaded cell on the main thread: it shows the cached file,
            		// swaps in the drag listener, records the holder and requests a refresh. A
            		// holder without a photo or image view only loses its progress bar.
            		if (msg.obj instanceof ThumbnailHolder) {
            			
                    	ThumbnailHolder h = (ThumbnailHolder) msg.obj;
                    
                        if((h.photo != null) && (h.image != null)) {
                        	
            				ImageLoader.displayImage(
									SuperActivityCustomizeProduct.this, 
									cacheDir.getAbsolutePath() + File.separatorChar + 
											h.photo.getId() + ".jpg", 
											h.image, 0, false, 
											SuperActivityCustomizeProduct.this.loadListener);

                        	attachDragListener(h);
                            
                        	loadedHolders.add(h);
                            
                            handler.post(refreshTask);
                        }
                        
                        if(h.progress != null) {

                        	h.progress.setVisibility(View.GONE);
                        }
            		} 
            	}
            };

        }

	}
		
	// ------ CALLBACKS ------ //
	
	public interface LoadListener {
		/**
		 * Handed to ImageLoader.displayImage for each cached image; ImageLoader decides when it is
		 * called.
		 */
		public void onPhotoReady();
	}

}
