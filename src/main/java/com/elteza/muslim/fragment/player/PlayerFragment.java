/*
 * Drives the audio player screen by starting and binding a background playback service, then
 * wiring the transport controls, the queue list and the reciter choice to it once the binder
 * arrives. The queue adapter and the playing index live on the service, so the tap, drag and swipe
 * handlers here edit that shared state directly. Reciters are read from a bundled raw resource on
 * a worker thread into a static list, and the reciters dialog waits for that load through a flag.
 * A sura dialog lets the user pick suras to append to the queue, download them for the selected
 * reciter, or swipe to delete a downloaded file.
 */
package com.elteza.muslim.fragment.player;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.model.Reciter;
import com.elteza.muslim.others.GenericAdapter;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.ListViewUtils;
import com.elteza.muslim.others.MyLoading;
import com.elteza.muslim.others.SurasManager;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.MyNotificationManager;
import com.elteza.muslim.service.PlayerService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import me.drakeet.materialdialog.MaterialDialog;

public class PlayerFragment extends Fragment {
	/**
	 * Set when the reciters dialog is asked for before recitersList exists; the loader thread in
	 * initReciter clears it and opens the dialog once the list is ready.
	 */
	public boolean recitersPopupRequested=false;
	/**
	 * Root of the inflated layout; initFragment and initPlaylist find their controls in it, so
	 * onCreateView must have run before the service connects.
	 */
	private static View lay;
	private PlayerService service;
	private DynamicListView playlistListView;
	/**
	 * Static so the parsed, name-sorted reciters outlive a single fragment instance; null until
	 * the loader thread in initReciter assigns it.
	 */
	public static List<Reciter> recitersList;
	public GenericAdapter suraListAdapter;
	/**
	 * Read from preferences in initFragment; when true, the time labels and the sura numbers in
	 * the sura dialog use Utils.tf.
	 */
	private boolean arabnum;
	private Menu m;
	public  PlayerFragment() {}
	private static PlayerFragment instance;
	/**
	 * Each call builds a new fragment and overwrites the static instance; the log line shows the
	 * previous one.
	 */
	public static PlayerFragment newInstance () 
	{
		LOG.e("PlayerFragment","newInstance "+instance);
			instance=new PlayerFragment();
		return instance;
	}
	 public void onStart() 
     {
       super.onStart();
       LOG.e("PlayerFragment","onStart ");
       EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, getClass().getSimpleName());
		 EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());
     }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.e("PlayerFragment","onCreateView ");
		lay = inflater.inflate(R.layout.player_main, container, false); 
		setHasOptionsMenu(true);
		return lay;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		LOG.e("PlayerFragment","onCreate ");
		// The fragment is retained across configuration changes, so its fields, including the
		// connection object, are kept.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	} 
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		LOG.e("PlayerFragment","onActivityCreated");
		// Starting the service as well as binding means it is not destroyed when onDestroy
		// unbinds, so playback can outlive this screen; binding supplies the direct reference
		// every handler here uses.
		Intent i=new Intent(MainActivity.instance,PlayerService.class);
		MainActivity.instance.startService(i);
		MainActivity.instance.bindService(i, con, MainActivity.instance.BIND_AUTO_CREATE);
		MainActivity.instance.toolbar.resetMainBackgroundColor();
		MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer);
		
		MainActivity.instance.toolbar.setMenu(R.menu.player, menuListener);
		
	}
	/**
	 * All UI wiring waits for onServiceConnected because every handler dereferences service; after
	 * a disconnect the field is null again.
	 */
	private ServiceConnection con=new ServiceConnection(){
		public void onServiceDisconnected(ComponentName name) {
			service=null;
		}
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service=(PlayerService)((PlayerService.ServiceBinder)binder).getService();
			initFragment();
		}};
		private void initFragment()
		{
			LOG.e("PlayerFragment","initFragment");
			arabnum=Utils.getPrefs().getBoolean(getString(R.string.pref_number_id), false);
			ImageView play=(ImageView)lay.findViewById(R.id.play);
			ImageView prev=(ImageView)lay.findViewById(R.id.prev);
			ImageView next=(ImageView)lay.findViewById(R.id.next);
			ImageView list=(ImageView)lay.findViewById(R.id.list);
			SeekBar seekBar=(SeekBar)lay.findViewById(R.id.seekBar);
			TextView remain=(TextView)lay.findViewById(R.id.remain);
			TextView total=(TextView)lay.findViewById(R.id.total);
			if(arabnum)
			{
				remain.setTypeface(Utils.tf);
				total.setTypeface(Utils.tf);
			}
			// The play, next and prev buttons, the two time labels and the seek bar go to the
			// service; this fragment attaches no listeners to them.
			service.registerViews(play, next, prev, remain, total, seekBar);
			initPlaylist();
			list.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							popupSurates();
					}});
			initReciter();
		}
		private void initPlaylist()
		{
			 playlistListView=(DynamicListView)lay.findViewById(R.id.suralist);
			// The adapter lives on the service and is built only when absent, so a recreated
			// fragment reattaches to the existing queue instead of starting with an empty one.
			if(service.playlistAdapter==null)
			{
		     service.playlistAdapter = new GenericAdapter(MainActivity.instance);
		        // The content holds sura indexes into SurasManager.getNormalSurasNames(), e.g. an
		        // entry 0 shows the first name.
		        service.playlistAdapter.setContent(new ArrayList<Integer>());
		        service.playlistAdapter.setGenericListener(new GenericAdapter.GenericListener() {
		        	
		        	// Loaded once per listener and reused for every row rather than per bind.
		        	public final Drawable check = getResources().getDrawable(R.drawable.check);
		        	public final Drawable bgPlayed = getResources().getDrawable(R.drawable.item_background2);
		                public int onPreInflatingView(GenericAdapter a, int pos, ViewGroup P) {
		                        return  R.layout.single_textview_with_icon;
		                }
		                public void onPopulatingView(GenericAdapter a, Object o, int pos, View v, ViewGroup p) {
		                        ((TextView)v.findViewById(R.id.text)).setText(SurasManager.getNormalSurasNames()[(Integer)o]);
		                        ImageView view=(ImageView)v.findViewById(R.id.icon);
		         
		                        // Only suras whose state in service.suraStates is DOWNLOADED get
		                        // the check; others get no icon, which also clears recycled rows.
		                        view.setImageDrawable(service.suraStates[(Integer)o]==PlayerService.DOWNLOADED?check:null);
		                        // The row position, not the sura index, is compared with
		                        // currentlyPlayed, because currentlyPlayed is a queue position.
		                        if(pos == service.currentlyPlayed)v.setBackgroundDrawable(bgPlayed);
		             	        else v.setBackgroundDrawable(null);
		            }
		            public void onPostInflatingView(GenericAdapter a,int p, View v, ViewGroup parent){}
		        });
		         service.playlistAdapter.setSwapListener(new GenericAdapter.SwapListener() {
		        	// Example: playing position 2, dragging swaps 2 and 3, so the index becomes 3;
		        	// a swap of 1 and 2 moves it to 1.
		        	public void onItemSwapped(int from, int to) {
		        	 	LOG.e("item movedddd", "from:"+from+" to:"+to);
		        	 	// keep the playing index on the moved item
		        	 	if(service.currentlyPlayed==from)
		        	 		service.currentlyPlayed=to;
		        	 	else if(service.currentlyPlayed==to)
			        	 	service.currentlyPlayed=from;
		        		
		        		
		        		}
		        });
			}
			 playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		            	 // The index is set first so that Reset and playPressed act on the tapped
		            	 // entry.
		            	 service.currentlyPlayed = position;
		            	 service.Reset();
		                 service.playPressed();
		            }
		        });
			 // Positions arrive highest first, so removing one entry does not shift the positions
			 // still waiting in the loop.
			 ListViewUtils.setTimeUndoLV(playlistListView,  service.playlistAdapter, new OnDismissCallback() {
				 @Override
		            public void onDismiss(@NonNull final ViewGroup listView,
		                                  @NonNull final int[] reverseSortedPositions) {
		                for (int position : reverseSortedPositions) {
		                	service.playlistAdapter.remove(position);
		                	// Example: queue [5,7,9] playing position 2; dismissing position 0
		                	// leaves [7,9] and the index drops to 1, still on 9.
		                	if(position<service.currentlyPlayed)
		                	{
		                		service.currentlyPlayed--;
		                	}
		                	else if(position==service. currentlyPlayed)
		                	{
		                		// After removal the following entry has moved into the same
		                		// position, so playback resumes there unless the removed entry was
		                		// last. Example: [5,7,9] playing 1, dismiss 1 gives [5,9]; 1 < 2
		                		// so 9 plays. Playing 2 and dismissing 2 gives 2 < 2 false, so
		                		// nothing plays.
		                		service.Reset();
		                		if(service.currentlyPlayed< service.playlistAdapter.getCount())
		                			service.playPressed();
		                	}
		                }
			 }});
			 // Drag-and-drop reorders the list; each swap reaches the SwapListener set above.
			 ListViewUtils.setDragDropLV(playlistListView);
			
		}

	@Override
	public void onDetach() {
		super.onDetach();
		LOG.e("PlayerFragment","onDetach");
	}
	public void onDestroy ()
	{
		super.onDestroy();
		LOG.e("PlayerFragment","onDestroy");
		// unbindService throws IllegalArgumentException when the connection is not registered,
		// e.g. if the bind never succeeded, so the failure is only logged.
		try{
			MainActivity.instance.unbindService(con);
		}catch (Exception e) {
			LOG.e("PlayerFragment","onDestroy error");
		}
		
		// The service is told the screen is gone only if the binding had been established.
		if(service!=null)
			service.activityLeft();
	}
	private void initReciter()
	{
		 if(recitersList!=null)
		 {
			 // -1 means no favourite was saved; the selected reciter and toolbar title are then
			 // left as they are.
			 int id=Utils.getPrefs().getInt(PlayerService.FAV_RECITER, -1);
			 if(id!=-1)
			 {
			 // The favourite is found with indexOf on a Reciter built from the stored id, so the
			 // match rests on Reciter's equality.
			 service.selectedReciter=recitersList.get(recitersList.indexOf(new Reciter(id)));
			 printReciter();
			 }
		 }
		 else{
			 // Connectivity only picks which info message is shown; the list below is always read
			 // from the bundled raw resource.
			 Utils.isOnline(MainActivity.instance, new Utils.ConnectionListener(){
					@Override
					public void online() {
						Utils.showMsg(R.string.onlinerep,Utils.info);	
					}
					
					@Override
					public void offline() {
						Utils.showMsg(R.string.localrep,Utils.info);
						
					}				
				});
			 new Thread(){
				 public void run(){
				 super.run();
				 // Deserialising and sorting run off the UI thread; names are ordered with
				 // String.compareTo, so the order is case-sensitive.
				 recitersList= (List<Reciter>) Utils.deserialise(Utils.getRawRes(MainActivity.instance, R.raw.r));
				 Collections.sort(recitersList, new Comparator<Reciter>() {
						@Override
						public int compare(Reciter lhs, Reciter rhs) {
							
							return lhs.name.compareTo(rhs.name);
						}
					});
				 // Back on the UI thread because the dialog and the toolbar title are touched.
				 MainActivity.instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The flag was set by popupReciters while the list was null; its loading
						// message is cleared before the dialog opens.
						if(recitersPopupRequested){
							recitersPopupRequested=false;
							Utils.clearMsg();
							popupReciters(recitersList);
						}
						int id=Utils.getPrefs().getInt(PlayerService.FAV_RECITER, -1);
						 if(id!=-1)
						{
						 service.selectedReciter=recitersList.get(recitersList.indexOf(new Reciter(id)));
						 printReciter();
						 }
					}
				});
			 }}.start();
		 }
	}
	public void  popupReciters(final List<Reciter> reciters)
	{
		// The loading message stays until initReciter's loader thread clears it and opens this
		// dialog itself.
		if(reciters == null)
		{
			Utils.showMsgLoading(R.string.loading,Utils.warn);
			recitersPopupRequested=true;
			return;
		}
	 final View layout = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog, null);
	 final ListView lv=(ListView)layout.findViewById(R.id.listView);
	 final MaterialDialog dialog= new MaterialDialog(MainActivity.instance)
 		.setContentView(layout)		
 		.setBackgroundResource(R.drawable.dialog_background);
	 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface dialog) {
	              // Closing the dialog rebinds the queue rows, e.g. their check icons.
	              service.playlistAdapter.notifyDataSetChanged();
	        }
	});
		((TextView)layout.findViewById(R.id.header_title)).setText(getString(R.string.reciters));
		layout.findViewById(R.id.header_icon).setVisibility(View.GONE);
		((TextView)layout.findViewById(R.id.footer_title1)).setText(getString(R.string.cancel));
		layout.findViewById(R.id.footer_title2).setVisibility(View.GONE);
		layout.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		 dialog.show();
		 GenericAdapter reciterAdapter=new GenericAdapter(MainActivity.instance,reciters);
		 reciterAdapter.setGenericListener(new GenericAdapter.GenericListener() {
	            public int onPreInflatingView(GenericAdapter a,
	                            int position, ViewGroup parent) {
	            	return  R.layout.double_textview;
	            }
	            public void onPopulatingView(GenericAdapter a,
	            Object o, int pos, View view,
	                                    ViewGroup parent) {
	                    ((TextView) view
	                                    .findViewById(R.id.text1))
	                                    .setText(((Reciter)o).name);
	                    ((TextView) view
	                            .findViewById(R.id.text2))
	                            .setText(((Reciter)o).type);

	            }	
				@Override
				public void onPostInflatingView(GenericAdapter a,
						int position, View convertView, ViewGroup parent) {
					
				};
	    });
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	            	// Only a different reciter is stored, persisted, shown in the title and
	            	// followed by getDownloadedSura and Reset; tapping the current one just closes
	            	// the dialog.
	            	if(service.selectedReciter==null||
	            		service.selectedReciter.id!=recitersList.get(position).id){
	            		service.selectedReciter=recitersList.get(position);
	        			SharedPreferences.Editor editor =Utils.getPrefs().edit();
	        			// commit writes synchronously, so the next initReciter restores this id.
	        			editor.putInt(PlayerService.FAV_RECITER,service.selectedReciter.id).commit();
	                    printReciter();
	                    service.getDownloadedSura();
	                    service.Reset();
	            	}
	            	 dialog.dismiss();
	            }
	        });
		 lv.setAdapter(reciterAdapter);
	    }
	public View.OnClickListener downloadListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the row position set in onPopulatingView, so one shared listener
			// serves every row.
			final int pos = (Integer) v.getTag();
			downloadSura(pos);
		}
	};
	 public View.OnClickListener downloadAllListener = new View.OnClickListener() { 
		 public void onClick(View v) { 
		 // Starts downloads for positions 0 through 113, each through downloadSura with its own
		 // notification and callbacks.
		 for(int j=0;j<114;j++)
		 downloadSura(j);
		 }
	};

	public void popupSurates()
	{
		final View layout = MainActivity.instance.getLayoutInflater().inflate(R.layout.dialog_dynamic, null);
		final DynamicListView lv=(DynamicListView)layout.findViewById(R.id.listView);
		List<String> list=Arrays.asList(SurasManager.getNormalSurasNames());
		// A row's position doubles as the sura index used by the queue, the state array and the
		// file names.
		suraListAdapter=new GenericAdapter(MainActivity.instance, list);
		// extra is the set of checked positions; extra2 is the byte array of per-sura states from
		// the service, read by the rows and written by downloadSura.
		suraListAdapter.setExtra(new TreeSet<Integer>());
		suraListAdapter.setExtra2(service.getDownloadedSura());
		suraListAdapter.setGenericListener(new GenericAdapter.GenericListener() {
            public int onPreInflatingView(GenericAdapter a,
                            int position, ViewGroup parent) {
            	return  R.layout.sura_item_checkbox;
            }
            public void onPopulatingView(GenericAdapter a,
            Object o, int pos, View view,
                                    ViewGroup parent) {
            		((CheckBox)view.findViewById(R.id.num)).setText((pos+1)+"");
            		if(arabnum)
            		((CheckBox)view.findViewById(R.id.num)).setTypeface(Utils.tf);
            		
                    ((TextView) view.findViewById(R.id.text)).setText(o.toString());
                    
                    // Rows are recycled, so the checked state is restored from the set on every
                    // bind rather than kept in the view.
                    if(((TreeSet<Integer>)suraListAdapter.getExtra()).contains(pos)){
	            		((CheckBox)view.findViewById(R.id.num)).setChecked(true);
	            	}
	            	else
	            	{
	            		((CheckBox)view.findViewById(R.id.num)).setChecked(false);
	            	}             
                    // A state matching none of the three values leaves whatever icon the recycled
                    // view had.
                    if(((byte[])a.getExtra2())[pos]==PlayerService.DOWNLOADING)
                    	((MyLoading)view.findViewById(R.id.loading)).setLoading();
                    else if(((byte[])a.getExtra2())[pos]==PlayerService.DOWNLOADED)
                    	((MyLoading)view.findViewById(R.id.loading)).setRes(R.drawable.check);	
                    else if(((byte[])a.getExtra2())[pos]==PlayerService.NOT_DOWNLOADED)
                   	((MyLoading)view.findViewById(R.id.loading)).setRes(R.drawable.download_dark);
                    
                    // These tags carry the position to downloadListener and to the checkbox
                    // listener.
                    view.findViewById(R.id.loading).setTag(pos);
                    view.findViewById(R.id.num).setTag(pos);
            }	
			@Override
			public void onPostInflatingView(GenericAdapter a,int pos,
					View view, ViewGroup parent) {
					// Listeners are attached once per inflated view; they read the position from
					// the tag at click time, so recycled rows need no new listeners.
					view.findViewById(R.id.loading).setOnClickListener(downloadListener);
					view.findViewById(R.id.num).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
							CheckBox cb=((CheckBox)v);
							// By the time onClick runs the box has already toggled, so its new
							// state decides add or remove.
							if(cb.isChecked()){
								((TreeSet<Integer>)suraListAdapter.getExtra()).add((Integer)cb.getTag());
							}
							else{
								((TreeSet<Integer>)suraListAdapter.getExtra()).remove(cb.getTag());
							}
							}catch (Exception e) {
								
							}
						}
					});
			};
	    });
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
	            	// b is the state before the flip: a checked box is unchecked and its position
	            	// removed from the set, and the reverse.
	            	boolean b=((CheckBox)view.findViewById(R.id.num)).isChecked();
	            	((CheckBox)view.findViewById(R.id.num)).setChecked(!b);
	            	if(b)
	            		((TreeSet<Integer>)suraListAdapter.getExtra()).remove(position);
	            	 else
	            		((TreeSet<Integer>)suraListAdapter.getExtra()).add(position);
	            }
	        });
		 final MaterialDialog dialog= new MaterialDialog(MainActivity.instance)
    		.setContentView(layout)		
    		.setBackgroundResource(R.drawable.dialog_background);
		 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		        @Override
		        public void onDismiss(DialogInterface dialog) {
		              // Suras appended by the add-to-queue button show up in the player list once
		              // this refresh runs.
		              service.playlistAdapter.notifyDataSetChanged();
		        }
		});
		((TextView)layout.findViewById(R.id.header_title)).setText(getString(R.string.surates));
		((TextView)layout.findViewById(R.id.footer_title1)).setText(getString(R.string.cancel));
		((TextView)layout.findViewById(R.id.footer_title2)).setText(getString(R.string.addToQueue));
		// The header icon downloads every sura through downloadAllListener.
		layout.findViewById(R.id.header_icon).setOnClickListener(downloadAllListener);
		
		layout.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		
		layout.findViewById(R.id.footer_title2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// append the selected suras that are not already queued
				((TreeSet<Integer>)suraListAdapter.getExtra()).removeAll(service.playlistAdapter.getContent());
				// A TreeSet iterates in ascending order, so selections append sorted. Example:
				// queue [4,1], selected {1,3,7}: the set becomes {3,7} and the queue [4,1,3,7].
				service.playlistAdapter.getContent().addAll(((TreeSet<Integer>)suraListAdapter.getExtra()));
				dialog.dismiss();
				
			}
		});
		 dialog.show();
		 // Swiping a row deletes that sura's file for the selected reciter and marks it not
		 // downloaded (NOT_DOWNLOADED). The file name is the 0-based position, the same name
		 // downloadSura saves under.
		 ListViewUtils.setTimeUndoLV(lv, suraListAdapter, new OnDismissCallback() {
				 @Override
		            public void onDismiss(@NonNull final ViewGroup listView,
		                                  @NonNull final int[] reverseSortedPositions) {
		                // The files belong to a reciter: without one, nothing can be deleted.
		                if(service.selectedReciter==null)
		                {
		                	Utils.showMsg(R.string.selectReciterBefore, Utils.error);
		                	return;
		                }
		                for (int position : reverseSortedPositions) {
		                	try{
		                	// Path: folder FOLDER_NAME, subfolder named by the reciter id, file
		                	// named by the position.
		                	File f=Utils.getExternalFileUsingPath(MainActivity.instance, PlayerService.FOLDER_NAME,service.selectedReciter.id+"",position+"");
			                	// A missing file reports an error; a failed delete shows nothing
			                	// and leaves the state unchanged.
			                	if(!f.exists())
			                	{
			                		Utils.showMsg(R.string.fileNotFound, Utils.error);
			                	}
			                	else if(f.delete())
			                	{
			                		service.suraStates[position]=PlayerService.NOT_DOWNLOADED;
			                		Utils.showMsg(R.string.fileDeleted,Utils.info);
			                	}
			                	// Rebinds the rows so the state icon reflects the deletion.
			                	suraListAdapter.notifyDataSetChanged();
		                	}catch (Exception e) {
							}
		                }
			 }});
		
	}
	private Toolbar.OnMenuItemClickListener menuListener=new Toolbar.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			LOG.e("PlayerFragment","onOptionsItemSelected");
            // Only the reciter item acts; every item, handled or not, returns true.
            switch (item.getItemId()) {
                    case R.id.reciter:
                            popupReciters(recitersList);
                            break;
                            default:
                            	break;
            }
            return true;
		}
	};
	private void printReciter()
	{
		 // The name is wrapped in an HTML font tag for its colour; callers set selectedReciter
		 // just before calling.
		 MainActivity.instance.toolbar.getToolbar().setTitle(Html.fromHtml("<font color='#A76726'>"+service.selectedReciter.name+"</font>"));
	}
	
	/**
	 * Only reached from listeners set up in popupSurates, so suraListAdapter already exists. The
	 * state goes to DOWNLOADING before the download starts, then to DOWNLOADED on success or
	 * NOT_DOWNLOADED on failure.
	 */
	private void  downloadSura(final int pos)
	{
		
		if(service.selectedReciter==null)
		{
			Utils.showMsg(MainActivity.instance.getResources().getString(R.string.selectReciterBefore),Utils.error);
			return ;
		}
		((byte[])suraListAdapter.getExtra2())[pos]=PlayerService.DOWNLOADING;
		suraListAdapter.notifyDataSetChanged();
		MyNotificationManager.MyNotif notif=new MyNotificationManager.MyNotif();
		notif.icon=R.drawable.ic_launcher;
		notif.activitycode=MainActivity.EXTRA_CODE_READER;
		// The notification text is the downloading label, then reciter name and sura name joined
		// by a hyphen.
		notif.content=MainActivity.instance.getString(R.string.downloading)+": "+  service.selectedReciter.name+"-"+SurasManager.getNormalSurasNames()[pos];
		
		// The URL comes from the reciter's links at the same position, so links must be indexed
		// like the sura positions.
		Utils.downloadFile(notif,service.selectedReciter.links.get(pos).link, new Utils.DownloadListener() {
			@Override
			public void Start(InputStream is) {
				// The stream is saved under the reciter's id folder with the position as file
				// name, e.g. position 0 becomes file 0, the same path the swipe-delete handler
				// checks.
				Utils.saveFile(Utils.getExternalFolderUsingPath(MainActivity.instance, PlayerService.FOLDER_NAME,service.selectedReciter.id+"").getAbsolutePath(), pos+"", is);
			}

			@Override
			public void Fail(int code,final String message) {
				 // The adapter and messages are touched, so the failure handling hops to the UI
				 // thread; the message shows the error code.
				 MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						((byte[])suraListAdapter.getExtra2())[pos]=PlayerService.NOT_DOWNLOADED;
						suraListAdapter.notifyDataSetChanged();
						MyNotificationManager.getNotification(MainActivity.instance, MyNotificationManager.getNotifID(), MainActivity.instance.getString(R.string.downloadKO)+": "+service.selectedReciter.name+"-"+SurasManager.getNormalSurasNames()[pos], R.drawable.ic_launcher, MainActivity.EXTRA_CODE_READER);
						Utils.showMsg(MainActivity.instance.getResources().getString(R.string.downloadKO)+" "+code, Utils.error);
					}
				 });
			}

			@Override
			public void Success() {
				MainActivity.instance.runOnUiThread(new Runnable() {
						public void run() {
							// A completion notification is posted, the row is marked DOWNLOADED
							// and a confirmation is shown.
							MyNotificationManager.getNotification(MainActivity.instance, MyNotificationManager.getNotifID(), MainActivity.instance.getString(R.string.downloadOK)+": "+service.selectedReciter.name+"-"+SurasManager.getNormalSurasNames()[pos], R.drawable.ic_launcher, MainActivity.EXTRA_CODE_READER);
							((byte[])suraListAdapter.getExtra2())[pos]=PlayerService.DOWNLOADED;
							suraListAdapter.notifyDataSetChanged();
							Utils.showMsg(R.string.downloadOK, Utils.info);
						}
					});
			}
		});
	}
}
