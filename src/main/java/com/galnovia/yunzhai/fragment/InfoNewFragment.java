/*
 * Builds the screen for writing a new note. The user types a title and body and attaches pictures,
 * either picked from a chooser or taken with the camera. Each accepted picture becomes a file
 * entry in the DSML builder. It also adds a Uri to the gallery list, adds a 40 px thumbnail to the
 * horizontal strip, and may replace the 80 px note thumbnail. On save, the DSML text is written to
 * a temp file and registered together with the thumbnail, and the builder's sync runs before the
 * activity finishes. onAttach must run before onCreate, which reads the content resolver from
 * mActivity, and onCreateView must run before any click or result handler touches the views.
 */
package com.galnovia.yunzhai.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.YunzhaiProApplication;
import com.galnovia.yunzhai.util.DSMLBuilder;
import com.galnovia.yunzhai.util.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfoNewFragment extends Fragment  {
	
	/**
	 * Whether the gallery and the attachment strip are shown; flipped by the gallery toggle
	 * button.
	 */
	private boolean isGShow = false;
	private Gallery mGallery;
	private HorizontalScrollView mAttachmentScrollView;
	/**
	 * Uris of every inserted picture, in insert order; ImageAdapter reads its count and images
	 * from this list.
	 */
	private List mImageIds = new ArrayList();
	
	private ContentResolver mResolver;
	
	/**
	 * Absolute path of the note thumbnail chosen by checkThumbnailFile; stays null until a picture
	 * decodes and is written.
	 */
	private String mCurrentThumbnail = null;
	/**
	 * Static, so these paths are shared by every instance of this fragment and not tied to one
	 * fragment object; set before launching an activity and read when its result arrives.
	 */
	private static String mCurrentTakePhoto = null;
	private static String mCurrentTakeVideo = null;
	private static String mCurrentSelectPhoto = null;
	
	private Activity mActivity;
	private View mContentView; 
	private EditText mInfoTitle;
	private EditText mInfoContent;
	/**
	 * Collects the file entries for this note; doFinalSave adds the DSML and thumbnail entries
	 * last and then syncs.
	 */
	private DSMLBuilder mDSMLBuilder = DSMLBuilder.newInstance();
	private YunzhaiProApplication mApp;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTION_SELECT_PICTURE = 0;
	private static final int ACTION_TAKE_PHOTO     = 1;
	private static final int ACTION_TAKE_VIDEO     = 2;
	private static final int ACTION_TAKE_AUDIO     = 3;

	private static final String IMAGEVIEW_VISIBILITY_STORAGE_KEY = "imageviewvisibility";
	private static final String VIDEOVIEW_VISIBILITY_STORAGE_KEY = "videoviewvisibility";
	private static final String BITMAP_STORAGE_KEY = "viewbitmap";
	private static final String VIDEO_STORAGE_KEY = "viewvideo";

	private static final String PHOTO_FILE_PREFIX = "IMG_";
	private static final String PHOTO_FILE_SUFFIX = ".jpg";
	private static final String THUMBNAIL_FILE_PREFIX = "THUM_";
	private static final String THUMBNAIL_FILE_SUFFIX = ".jpg";
	private static final String VIDEO_FILE_PREFIX = "VIDEO_";
	private static final String VIDEO_FILE_SUFFIX = ".3gp";
	private static final String AUDIO_FILE_PREFIX = "AUDIO_";
	private static final String AUDIO_FILE_SUFFIX = ".3gp";
	private static final String DSML_FILE_PREFIX = "DSML_";
	private static final String DSML_FILE_SUFFIX = ".dsml";
	
	public static InfoNewFragment newInstance() {
		InfoNewFragment f = new InfoNewFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		L.d(this, "onAttach");
		super.onAttach(activity);
		// Taken here because createMediaFile reads the temp cache directory from the application.
		mApp = YunzhaiProApplication.getInstance();
		mActivity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(this, "onCreate");
		super.onCreate(savedInstanceState);
		// Needs mActivity, which onAttach sets earlier in the lifecycle.
		mResolver = mActivity.getContentResolver();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		L.d(this, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		L.d(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.d(this, "onCreateView");
		mContentView = inflater.inflate(R.layout.fragment_info_new, null);
		
		//Create a default ImageAdapter
		mGallery = (Gallery) mContentView.findViewById(R.id.attachment_gallery);
		// The adapter reads mImageIds on each call, so an empty list shows an empty gallery.
		mGallery.setAdapter(new ImageAdapter(mActivity));

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Toast.makeText(mActivity, "" + position, Toast.LENGTH_SHORT).show();
			}
		});

		mAttachmentScrollView = (HorizontalScrollView) mContentView.findViewById(R.id.attachment_scrollview);
		
		registerForContextMenu(mGallery);
		
		mInfoTitle   = (EditText) mContentView.findViewById(R.id.new_info_title);
		mInfoContent = (EditText) mContentView.findViewById(R.id.new_info_content);

		ImageView menuView = (ImageView) mContentView.findViewById(R.id.imageView_select_dir);
		menuView.setOnClickListener(mNewItemListener);

		menuView = (ImageView) mContentView.findViewById(R.id.imageView_select_tag);
		menuView.setOnClickListener(mNewItemListener);
		
		menuView = (ImageView) mContentView.findViewById(R.id.imageView_attachment_photo);
		menuView.setOnClickListener(mNewItemListener);

		menuView = (ImageView) mContentView.findViewById(R.id.imageView_attachment_video);
		// The video button gets the listener only when some activity can handle video capture;
		// otherwise it is made not clickable.
		setBtnListenerOrDisable(menuView, mNewItemListener, MediaStore.ACTION_VIDEO_CAPTURE);
		
		menuView = (ImageView) mContentView.findViewById(R.id.imageView_attachment_audio);
		menuView.setOnClickListener(mNewItemListener);

		Button btnView = (Button) mContentView.findViewById(R.id.imageView_attachment_save);
		btnView.setOnClickListener(mNewItemListener);
		
		ImageView gView = (ImageView) mContentView.findViewById(R.id.new_info_gallery);
		gView.setOnClickListener(mNewItemListener);
		
		return mContentView;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and request codes without a case fall through
		// with no action.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTION_SELECT_PICTURE:
				handleSelectPicture(data);

				break;	
			case ACTION_TAKE_PHOTO:
				handleCameraPhoto(data);
				
				break;
			case ACTION_TAKE_VIDEO:
				handleCameraVideo(data);

				break;	
			}
		}
	}

	/**
	 * The directory comes from the application's temp cache; createTempFile appends a unique part,
	 * giving names like prefix + yyyyMMdd_HHmmss + "_" + unique part + suffix. Returns null when
	 * the file cannot be created, and every caller checks for that.
	 */
	private File createMediaFile(String file_prefix, String file_suffix) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = file_prefix + timeStamp + "_";
		File albumF = new File(mApp.getTempCache().getDataPath());
		File imageF = null;
		try {
			imageF = File.createTempFile(imageFileName, file_suffix, albumF);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageF;
	} 

	private void handleSelectPicture(Intent intent) {
		if (intent == null) {
			// Error! no file pick
			L.w(mActivity, "intent is NULL");
		} else {
			// Get the file path from the data intent
			Uri uri = intent.getData();
			if (uri == null) {
				// Error! no file pick
				L.w(mActivity, "uri is NULL");
			} else {
				L.d(mActivity, "Uri: " + uri.toString());
				// A content Uri is resolved through the media store's DATA column to a file path;
				// if the cursor has no row, the path stays null (the click handler cleared it) and
				// nothing is inserted.
				if (uri.getScheme().equals("content")) {
					// an Uri was returned
					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					Cursor cursor = mResolver.query(uri, filePathColumn, null, null, null);
					if(cursor == null) {
						L.w(mActivity, "cursor is NULL");
						// Returning here skips the insert; the path was set to null when the
						// chooser was launched.
						return;
					}
					if (cursor.moveToFirst()) {
						mCurrentSelectPhoto = cursor.getString(0);
					}
					cursor.close();
				} else if (uri.getScheme().equals("file")) {
					// File URI
					mCurrentSelectPhoto = uri.getPath();
				} else {
					L.w(mActivity, "unknown uri.getScheme: " + uri.getScheme());
					// Unknown schemes still fall back to the Uri path, so a picture may be
					// inserted from it.
					mCurrentSelectPhoto = uri.getPath();
				}
				
				if (mCurrentSelectPhoto != null){
					L.d(mActivity, "mCurrentSelectPhoto: " + mCurrentSelectPhoto);

					insertImageFile(mCurrentSelectPhoto);
				}
				L.d(mActivity, "handleSelectPicture: " + mCurrentSelectPhoto);
			}
		}
	}

	private void handleCameraPhoto(Intent intent) {
		// The camera was told to write to mCurrentTakePhoto through EXTRA_OUTPUT, so the picture
		// is inserted only when no result intent comes back.
		if (intent == null) {
			insertImageFile(mCurrentTakePhoto);
		}
		L.d(mActivity, "handleCameraPhoto: " + mCurrentTakePhoto);
	}
	
	private void handleCameraVideo(Intent intent) {
		if (intent != null) {
			insertVideoFile(mCurrentTakeVideo);
		}
		L.d(mActivity, "insertVideoFile: " + mCurrentTakeVideo);
	}

	/**
	 * Returns the path of a thumbnail whose longer side is at most 40 px, or null if decoding,
	 * file creation, opening or closing fails. galleryAddPic uses it for the attachment strip.
	 */
	public String generateThumbnailFile(String imgFile) {
	     Bitmap imageBitmap;
	     try {
	         imageBitmap = BitmapFactory.decodeFile(imgFile);
	         
	         // decodeFile returns null for a missing or undecodable file, so that case, an
	         // out-of-memory error and any other exception all give null.
	         if (imageBitmap == null) return null;
	     } catch (OutOfMemoryError e) {
	         e.printStackTrace();
	         return null;
	     } catch (Exception e) {
	         e.printStackTrace();
	         return null;
	     }

	     int IMAGEMAXWIDTH = 40;
	     int IMAGEMAXHEIGHT = 40;
	     int originWidth  = imageBitmap.getWidth();
	     int originHeight = imageBitmap.getHeight();
	         
	     File f = createMediaFile(THUMBNAIL_FILE_PREFIX, THUMBNAIL_FILE_SUFFIX);
	     if (f == null) {
	         imageBitmap.recycle();
	         return null;
	     }
	         
	     FileOutputStream fOut = null;
	     try {
	         fOut = new FileOutputStream(f);
	     } catch (FileNotFoundException e) {
	         e.printStackTrace();
	         imageBitmap.recycle();
	         return null;
	     }
	  
	     // Small images are stored as they are, larger ones are scaled down
	     if ((originWidth < IMAGEMAXWIDTH) && (originHeight < IMAGEMAXHEIGHT)) {
	         imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);	

	         try {
	             fOut.flush();
	             fOut.close();
	         } catch (IOException e) {
	             e.printStackTrace();
	             imageBitmap.recycle();
	             return null;
	         }
	 			
	         imageBitmap.recycle();

	         return f.getAbsolutePath(); 
	     } else {
	         Bitmap b = null;
	         // The two conditions are exclusive and cover every size, so b is always set. The
	         // longer side becomes 40 and the other is divided by the same ratio and rounded down;
	         // for example, 1000x600 gives ratio 25 and 40x24.
	         if (originWidth >= originHeight) {
	             int newWidth = IMAGEMAXWIDTH;
	             double ratio = originWidth*1.0 / newWidth;
	             int newHeight = (int) Math.floor(originHeight/ratio);
	             b = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
	         }

	         if (originWidth < originHeight) {
	             int newHeight = IMAGEMAXHEIGHT;
	             double ratio = originHeight*1.0 / newHeight;
	             int newWidth = (int) Math.floor(originWidth/ratio);
	             b = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
	         } 

	         // Scaled thumbnails are written as JPEG, matching the .jpg suffix; small images above
	         // are written as PNG under the same suffix.
	         b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

	         try {
	             fOut.flush();
	             fOut.close();
	         } catch (IOException e) {
	             e.printStackTrace();
	             b.recycle();
	             return null;
	         }
	 			
	         b.recycle();

	         return f.getAbsolutePath(); 
	     } 
	 }

	 /**
	  * Size of the image behind the current mCurrentThumbnail. Zero until the first picture is
	  * accepted.
	  */
	 private int oldWidth  = 0;
	 private int oldHeight = 0;
	/**
	 * Keeps mCurrentThumbnail pointing at an 80 px thumbnail of the picture with the largest pixel
	 * area seen so far.
	 */
	public void checkThumbnailFile(String imgFile) {
	     // A picture that does not decode leaves the thumbnail and the stored size unchanged.
	     Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile);	  
	     if (imageBitmap != null) {
			int originWidth  = imageBitmap.getWidth();
			int originHeight = imageBitmap.getHeight();
			
			// Only a larger image replaces the current thumbnail
			if ((originWidth*originHeight ) > (oldWidth*oldHeight)) 
			{
				File f = createMediaFile(THUMBNAIL_FILE_PREFIX, THUMBNAIL_FILE_SUFFIX);
				if (f == null) {
					imageBitmap.recycle();
					return;
				}
			        
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					imageBitmap.recycle();
					return;
				}
			  
				// Same scaling as generateThumbnailFile but with an 80 px limit; for example,
				// 600x1000 gives ratio 12.5 and 48x80.
				int IMAGEMAXWIDTH = 80;
				int IMAGEMAXHEIGHT = 80;
			        
				if ((originWidth < IMAGEMAXWIDTH) && (originHeight < IMAGEMAXHEIGHT)) {
					imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);	

					try {
						fOut.flush();
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
						imageBitmap.recycle();
						return;
					}
			        	
					L.d(this, "2 oldWidth: " + oldWidth + " oldHeight: " + oldHeight + " originWidth: " + originWidth + " originHeight: " + originHeight);
					mCurrentThumbnail = f.getAbsolutePath(); 
					// The size is stored only after the file is written and closed, so a failed
					// write leaves the previous thumbnail in charge.
					oldWidth  = originWidth;
					oldHeight = originHeight;
			        		        	
					imageBitmap.recycle();
					return;
				} else {
					Bitmap b = null;
					if (originWidth >= originHeight) {
						int newWidth = IMAGEMAXWIDTH;
						double ratio = originWidth*1.0 / newWidth;
						int newHeight = (int) Math.floor(originHeight/ratio);
						b = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
					}

					if (originWidth < originHeight) {
						int newHeight = IMAGEMAXHEIGHT;
						double ratio = originHeight*1.0 / newHeight;
						int newWidth = (int) Math.floor(originWidth/ratio);
						b = Bitmap.createScaledBitmap(imageBitmap, newWidth, newHeight, false);
					} 
		        	
					b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

					try {
						fOut.flush();
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
						b.recycle();
						return;
					}
		        	
					L.d(this, "3 oldWidth: " + oldWidth + " oldHeight: " + oldHeight + " originWidth: " + originWidth + " originHeight: " + originHeight);
					mCurrentThumbnail = f.getAbsolutePath(); 
					oldWidth  = originWidth;
					oldHeight = originHeight;
		     	   
					b.recycle();
					return;
				} 
			} else {
				//无需处理，图片大小比之前的还要小
				L.d(this, "1 oldWidth: " + oldWidth + " oldHeight: " + oldHeight + " originWidth: " + originWidth + " originHeight: " + originHeight);
				return;
			}
	     } 
 	}
	
	/**
	 * Writes the DSML text with the platform default charset to a new temp file and returns its
	 * path, or null only when the file cannot be created.
	 */
	public String saveDSMLFile(String dsml) {
	   File f = createMediaFile(DSML_FILE_PREFIX, DSML_FILE_SUFFIX);
       if (f == null) {
       	return null;
       } 
       
       FileOutputStream fOut = null;
	try {
		fOut = new FileOutputStream(f);
		fOut.write(dsml.getBytes());
        fOut.flush();
        fOut.close();
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
		// Only the open throws FileNotFoundException, so the stream is open here.
		try {
			fOut.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
		return f.getAbsolutePath();
	}
	
	/**
	 * Returns true whenever a path is given; the thumbnail check, the builder entry and the
	 * gallery update all run for that path.
	 */
	private boolean insertImageFile(String imgFile) {
		boolean bResult = false;
		if (imgFile == null) {
			// Error
			L.w(mActivity,"insertImageFile: imgFile is null");
		} else {
			// Runs before the entry is added so that mCurrentThumbnail already reflects this
			// picture.
			checkThumbnailFile(imgFile);
			mDSMLBuilder.createFileEntry(DSMLBuilder.FILE_TYPE_DS_FILE, imgFile);
			galleryAddPic(imgFile);	
			bResult = true;
		}

		return bResult;
	}
	
	private boolean insertVideoFile(String imgFile) {
		return true;
	}
	
	private boolean insertAudioFile(String imgFile) {
		return true;
	}
	
	/**
	 * The Uri feeds the gallery adapter, and the thumbnail goes into the strip's first child,
	 * which must be a ViewGroup. The strip is shown even when the thumbnail could not be made.
	 */
	private void galleryAddPic(String filepath) {
		File f = new File(filepath);
		Uri contentUri = Uri.fromFile(f);
		mImageIds.add(contentUri);

		String thumbimage = generateThumbnailFile(filepath);
		if (thumbimage != null) {
			ImageView iv = new ImageView(mActivity);
			iv.setImageURI(Uri.fromFile(new File(thumbimage)));
			((ViewGroup) mAttachmentScrollView.getChildAt(0)).addView(iv);
		}

	    mAttachmentScrollView.setVisibility(View.VISIBLE);
	}
	
    /**
     * True when at least one activity resolves the action with MATCH_DEFAULT_ONLY, the flag that
     * implicit startActivity calls match.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void setBtnListenerOrDisable( 
            ImageView btn, 
            View.OnClickListener onClickListener,
            String intentName
    ) {
        if (isIntentAvailable(mActivity, intentName)) {
            btn.setOnClickListener(onClickListener);        	
        }
        else {
            btn.setClickable(false);
        }
    }


    /**
     * Feeds the Gallery from the fragment's mImageIds list, so it reflects pictures inserted after
     * it was created.
     */
    public class ImageAdapter extends BaseAdapter {
		private final int mGalleryItemBackground;
		private final int ITEM_WIDTH = 80;
		private final int ITEM_HEIGHT = 88;
		private final Context mContext;
		private final float mDensity;

		public ImageAdapter(Context c) {
			mContext = c;

			// Reads the gallery item background from the Gallery1 styleable; 0 is used when the
			// theme does not set it.
			TypedArray typedArray = c.obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			typedArray.recycle();

			// Used to turn the dp item size into pixels; at density 1.5, 80 becomes 80*1.5+0.5 =
			// 120.5, truncated to 120, and 88 becomes 132.
			mDensity = c.getResources().getDisplayMetrics().density;
		}

		public int getCount() {
			return mImageIds.size();
		}

		/**
		 * Items are plain positions; getView looks the Uri up directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i;
			// Recycled views already have their scale type, size and background, so only the image
			// is reset.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				i = new ImageView(mContext);
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				Gallery.LayoutParams params = new Gallery.LayoutParams((int) (ITEM_WIDTH * mDensity + 0.5f), (int) (ITEM_HEIGHT * mDensity + 0.5f));
				i.setLayoutParams(params);
				i.setBackgroundResource(mGalleryItemBackground);
			} else {
				i = (ImageView) convertView;
			}
			i.setImageURI((Uri) mImageIds.get(position));
			return i;
		}
	}
    
    @Override
    public void onDestroyView(){
    		L.d(this, "onDestroyView");
        super.onDestroyView();
    }
    
    @Override
    public void onResume(){
    		L.d(this, "onResume");
        super.onResume();
    }
    
    @Override
    public void onPause(){
    		L.d(this, "onPause");
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
    		L.d(this, "onDestroy");
        super.onDestroy();
    }
    
	/**
	 * Handles clicks on the gallery toggle, attachment and save buttons.
	 */
	private View.OnClickListener mNewItemListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.new_info_gallery:
				isGShow = !isGShow;
			    // A fresh adapter is set on each toggle so the gallery is rebuilt from the current
			    // picture list.
			    mGallery.setAdapter(new ImageAdapter(mActivity));
			    mGallery.setVisibility(isGShow ? View.VISIBLE:View.GONE);
			    mAttachmentScrollView.setVisibility(isGShow ? View.VISIBLE:View.GONE);
			    break;
			case R.id.imageView_attachment_photo:
				// Cleared so that a pick which yields no path leaves nothing to insert.
				mCurrentSelectPhoto = null;
				Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
				imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
				imageIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(imageIntent, "\u9009\u62e9\u56fe\u7247"), ACTION_SELECT_PICTURE);
				break;
			case R.id.imageView_attachment_video:
				mCurrentTakePhoto = null;

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File imgFile = createMediaFile(PHOTO_FILE_PREFIX, PHOTO_FILE_SUFFIX);
				if (imgFile == null) {
					// No file for the camera to write to: nothing is taken.
					break;
				}

				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
				// Stored before launching so handleCameraPhoto knows where the camera wrote the
				// picture.
				mCurrentTakePhoto = imgFile.getAbsolutePath();

				startActivityForResult(intent, ACTION_TAKE_PHOTO);
				break;
			case R.id.imageView_attachment_save:
				// Saving runs before finish so that the builder's sync is started while the
				// activity still exists.
				doFinalSave();
				mActivity.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * True when the title or the body is non-empty, or when at least one thumbnail sits in the
	 * attachment strip.
	 */
	public boolean isNeedSave() {
		boolean bNeed = false;
		
		String title = mInfoTitle.getText().toString();
		if ((title != null) && (! title.equals("")))
			bNeed = true;
		
		String info = mInfoContent.getText().toString();
		if ((info != null) && (! info.equals("")))
			bNeed = true;
		
		if (((ViewGroup) mAttachmentScrollView.getChildAt(0)).getChildCount() > 0)
			bNeed = true;
		
		return bNeed;
	}

	public void doFinalSave() {
	    String title = mInfoTitle.getText().toString();
	    if ((title == null) || (title.equals(""))) {
	    	// An empty title is replaced by the note_no_title string resource; an empty body is
	    	// kept as is.
	    	title = mActivity.getResources().getString(R.string.note_no_title);
	    }
        String info = mInfoContent.getText().toString();
        // The DSML entry is added after every picture entry, and the thumbnail entry after it;
        // runSync then gets the full set.
        String dsml = mDSMLBuilder.createDsml(title, info);
        mDSMLBuilder.createFileEntry(DSMLBuilder.FILE_TYPE_DSML, saveDSMLFile(dsml));
        // The thumbnail entry is added only when an earlier picture insert produced one.
        if (mCurrentThumbnail != null) {
       	 	mDSMLBuilder.createFileEntry(DSMLBuilder.FILE_TYPE_THUMBNAIL, mCurrentThumbnail);
        }
        mDSMLBuilder.runSync(mActivity);
}
	
}
