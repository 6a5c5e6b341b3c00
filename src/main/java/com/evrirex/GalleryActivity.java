/*
 * Shows the models held by the ModelsManager singleton as a swipeable gallery of preview images,
 * with share, settings and delete actions and a Sketchfab status icon. The pager adapter builds
 * one PreviewFragment per model index. Each fragment loads its preview bitmap and opens the model
 * viewer when tapped. The field mCurPosition is shared by the page-change listener, the menu
 * actions and the icon updates. onResume registers a sharing-state callback and onPause clears it,
 * so icon updates only arrive while the activity is in the foreground.
 */
package com.evrirex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirex.model.ModelsManager;
import com.evrirex.model.ModelsSharing;

public class GalleryActivity extends AppCompatActivity {
	/**
	 * Index of the model currently shown in the pager, or -1 until onResume first picks one; the
	 * share, delete and icon code all read it.
	 */
	private int mCurPosition;
	private ViewPager mViewPager;
	private PreviewPagerAdapter mPreviewPagerAdapter;
	private PreviewPagerChangeListener mPreviewPagerChangeListener;
	private TextView mGalleryEmptyDesc;
	private ImageButton mSkfIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		Toolbar toolbar = findViewById(R.id.activity_gallery_toolbar);
		toolbar.setLogo(R.drawable.ic_menu_launcher);
		setSupportActionBar(toolbar);
		
		mViewPager = findViewById(R.id.gallery_pager);
		
		mPreviewPagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
		mPreviewPagerChangeListener = new PreviewPagerChangeListener();
		mViewPager.setAdapter(mPreviewPagerAdapter); 
		mViewPager.addOnPageChangeListener(mPreviewPagerChangeListener);
		// -1 tells onResume that no page has been chosen yet, so it should jump to the newest
		// model.
		mCurPosition = -1;
		
		mGalleryEmptyDesc = findViewById(R.id.gallery_empty_desc);
		// Stays hidden until onResume or a delete finds that there are no models.
		mGalleryEmptyDesc.setVisibility(View.GONE);

		mSkfIcon = findViewById(R.id.gallery_sketchfab_icon);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_gallery, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume with 5 models, mCurPosition becomes 4, the last page. Later resumes
		// return to the page the user left. With no models it stays -1 and the empty-gallery text
		// is shown.
		if(mCurPosition >= 0){
			mViewPager.setCurrentItem(mCurPosition);
		}
		else{
			int modelsN = ModelsManager.getInstance().getModelsN();
			if(modelsN > 0){
				mCurPosition = modelsN - 1;
				mViewPager.setCurrentItem(mCurPosition);
			}
			else{
				mGalleryEmptyDesc.setVisibility(View.VISIBLE);
			}
		}
		// This also runs when mCurPosition is -1; setSketchfabIconState does nothing if the
		// returned info or its shInfo is null.
		setSketchfabIconState(ModelsManager.getInstance().getSketchfabSharingInfo(mCurPosition));

		// The callback can report a change for any model index, and only a change for the visible
		// one updates the icon. Each resume replaces the previous callback.
		ModelsManager.getInstance().setSketchfabCallback(new ModelsManager.MMSharingInfoCallback (){
			@Override
			public void onChange(ModelsManager.MMSharingInfo mmShInfo) {
				if(mmShInfo.ind == mCurPosition){
					setSketchfabIconState(mmShInfo);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Removing the callback stops sharing updates from touching this activity's views while it
		// is paused.
		ModelsManager.getInstance().setSketchfabCallback(null);
	}
	
	/**
	 * Turns the current model's sharing state into a toast. On success it also opens the returned
	 * uri in a browser when that uri is non-empty. An UNDEFINED state produces no feedback.
	 */
	public void getSketchfabModelState(View v){
		ModelsManager.MMSharingInfo mmShInfo = ModelsManager.getInstance().getSketchfabSharingInfo(mCurPosition);
		if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.PROCESSING){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.gallery_sharing_processing, Toast.LENGTH_SHORT);
			toast.show();	
		}
		else if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.FAILED){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.gallery_sharing_failed, Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.SUCCESSED){
			Toast toast = Toast.makeText(getApplicationContext(), R.string.gallery_sharing_success, Toast.LENGTH_SHORT);
			toast.show();	
			if(mmShInfo.shInfo.uri != null && !mmShInfo.shInfo.uri.isEmpty()){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mmShInfo.shInfo.uri));
				startActivity(browserIntent); 
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int modelsN = ModelsManager.getInstance().getModelsN();
		// delete is only possible while a valid model is selected
		menu.findItem(R.id.action_gallery_delete).setEnabled(mCurPosition >= 0 && mCurPosition < modelsN);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_gallery_share:
				// Sharing needs Sketchfab settings first; the current model index goes to
				// SharingActivity as an extra.
				if(ModelsManager.getInstance().canShareToSketchfab()){
					Intent shareIntent = new Intent(this, SharingActivity.class);
					shareIntent.putExtra(SharingActivity.MODEL_INDEX, mCurPosition);
					startActivity(shareIntent);
				}
				else{
					Toast toast = Toast.makeText(getApplicationContext(), R.string.gallery_sketchfab_need_settings, Toast.LENGTH_SHORT);
					toast.show();
				}
				
				break;
			case R.id.action_gallery_settings:
				Intent settingIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.action_gallery_delete:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this)
	                    .setMessage(getString(R.string.gallery_delete_alert_message))
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	               	
	                    	@Override
	                        public void onClick(DialogInterface dialog, int which) {
		  					  // mCurPosition is not changed here. When the last of 3 models (index
		  					  // 2) is deleted, the refreshed menu finds 2 < 2 false and disables
		  					  // delete until another page is selected.
		  					  ModelsManager.getInstance().deleteModel(mCurPosition);
		                      if(ModelsManager.getInstance().getModelsN() == 0){
		              		  	mGalleryEmptyDesc.setVisibility(View.VISIBLE);
		                      }
		                      // Re-running onPrepareOptionsMenu re-checks whether the delete item
		                      // should stay enabled after the model count changed.
		                      GalleryActivity.this.invalidateOptionsMenu();
	 					      // Because getItemPosition returns POSITION_NONE, this makes the
	 					      // pager rebuild every page, so the later models shift down one
	 					      // index.
	 					      mPreviewPagerAdapter.notifyDataSetChanged();
	 					      dialog.dismiss();
	                    	}
	                    })  
	                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {	
	                    	@Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    }); 
	            builder.create().show();	
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
	    return result;
	}
	
	/**
	 * Maps a sharing state to the icon's visibility, enabled flag and drawable. UNDEFINED hides
	 * and disables the icon. PROCESSING, FAILED and SUCCESSED show it with a matching image. Null
	 * info leaves the icon as it is.
	 */
	private void setSketchfabIconState(ModelsManager.MMSharingInfo mmShInfo){
		if(mmShInfo != null && mmShInfo.shInfo != null){
			if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.UNDEFINED){
				mSkfIcon.setVisibility(View.GONE);
				mSkfIcon.setEnabled(false);				
			}
			else if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.PROCESSING){
				// Visibility and the enabled flag are only written when they differ from the
				// current value; the image is set every time.
				if(mSkfIcon.getVisibility() != View.VISIBLE){
					mSkfIcon.setVisibility(View.VISIBLE);
				}
				if(mSkfIcon.isEnabled() == false){
					mSkfIcon.setEnabled(true);
				}
				mSkfIcon.setImageResource(R.drawable.ic_menu_sketchfab_processing);
			}
			else if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.FAILED){
				if(mSkfIcon.getVisibility() != View.VISIBLE){
					mSkfIcon.setVisibility(View.VISIBLE);
				}
				if(mSkfIcon.isEnabled() == false){
					mSkfIcon.setEnabled(true);
				}
				mSkfIcon.setImageResource(R.drawable.ic_menu_sketchfab_failed);
			}
			else if(mmShInfo.shInfo.state == ModelsSharing.SharingInfo.State.SUCCESSED){
				if(mSkfIcon.getVisibility() != View.VISIBLE){
					mSkfIcon.setVisibility(View.VISIBLE);
				}
				if(mSkfIcon.isEnabled() == false){
					mSkfIcon.setEnabled(true);
				}
				mSkfIcon.setImageResource(R.drawable.ic_menu_sketchfab);
			}
		}
	}
	
	/**
	 * Stores its model index in the arguments Bundle instead of a constructor so the index
	 * survives when FragmentStatePagerAdapter restores the fragment.
	 */
	public static class PreviewFragment extends Fragment implements View.OnClickListener {
		private static final String ARG_PREVIEWIMG_INDEX = "previewimg_index";
		private int mPreviewImgInd;
		
		public static PreviewFragment newInstance(int previewImgInd) {
			PreviewFragment fragment = new PreviewFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PREVIEWIMG_INDEX, previewImgInd);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
			
			ImageView imageView  = rootView.findViewById(R.id.preview_img);
			// The index is cached in a field so onClick can pass it on after the view is built.
			mPreviewImgInd = getArguments().getInt(ARG_PREVIEWIMG_INDEX);
			Bitmap previewImg = ModelsManager.getInstance().loadPreviewImage(mPreviewImgInd);
			imageView.setImageBitmap(previewImg);
			imageView.setOnClickListener(this);
			
			return rootView;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ModelViewerActivity.class);
			// The viewer receives the preview index under the MODEL_TYPE key.
			intent.putExtra(ModelViewerActivity.MODEL_TYPE, mPreviewImgInd);
			startActivity(intent);
		}
	}
	
	public class PreviewPagerAdapter extends FragmentStatePagerAdapter {
		
		public PreviewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			//for updating sharing icon
			invalidateOptionsMenu();
			// The icon is refreshed for mCurPosition, not for the position being built, because
			// the pager also creates neighbouring pages that are not on screen.
			setSketchfabIconState(ModelsManager.getInstance().getSketchfabSharingInfo(mCurPosition));
			return PreviewFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// The count is read live from ModelsManager, so a delete is reflected on the next
			// notifyDataSetChanged.
			return ModelsManager.getInstance().getModelsN();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Reporting every fragment as gone forces all pages to be recreated on each data
			// change, which keeps page indexes matched to model indexes after a delete.
			return POSITION_NONE;
		}
	}
	
	public class PreviewPagerChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int curPosition) {
        	// The selected page becomes the shared current index before the icon is updated, so
        	// later share and delete actions act on this model.
        	mCurPosition = curPosition;
        	setSketchfabIconState(ModelsManager.getInstance().getSketchfabSharingInfo(mCurPosition));
        }

	}
}
