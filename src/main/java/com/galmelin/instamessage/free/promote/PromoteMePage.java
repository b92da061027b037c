/*
 * Shows a panel where the user picks one of the promotion templates stored on disk, fills its
 * photo and text slots with their own media and profile data, and shares the rendered image with a
 * caption that tags other users. The constructor builds the template list, wires the control view
 * and the page view manager, and starts both the media-list fetch and the tagged-user load.
 * Templates are parsed on demand by loadTemplate. Their elements then pass through loadElements
 * and loadPhotoElement, which track downloads by URL in photoLoaders and by page in
 * pendingUrlsByIndex; each result reaches the view manager through onElementLoaded. The share
 * result arrives later as an event-bus message, and destroy cancels all requests and saves the
 * selected template's name as the default.
 */
package com.galmelin.instamessage.free.promote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.FollowDatabase;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.galmelin.instamessage.free.api.SimpleCallback;
import com.galmelin.instamessage.free.invite.ShareToIgmActivity;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoteMePage extends Panel {
	private TextView promoteButton;
	private TextView cancelButton;
	private boolean photoListReady = false;
	/**
	 * Maps each template name to its position in templates; updateTemplateNames rebuilds it
	 * whenever the list is replaced, and destroy looks it up in reverse to find the selected name.
	 */
	private HashMap templateIndexByName = new HashMap();

    /**
     * Position in templates of the current page, taken first from the default name, then from the
     * first new template, then from setSelectedTemplate.
     */
    int selectedIndex;
    /**
     * Collected when promote is clicked: keys are user ids, sent in the invite; values are
     * usernames, appended to the caption. The result observer reads it after sharing.
     */
    Map tags;
    final PromoteUserLoader tagger = new PromoteUserLoader();

    /**
     * For each template index, the thumbnail/standard URL array built by loadElements, so
     * releasePhotoLoaders can cancel that page's downloads; a later load of the same index
     * replaces the array.
     */
    private final HashMap pendingUrlsByIndex = new HashMap();
    /**
     * In-flight downloads keyed by URL; starting a new request for a URL cancels the older one,
     * and each callback removes its own entry.
     */
    final HashMap photoLoaders = new HashMap();
    /**
     * The user's paged media list; its cacheKey is set to the account id in the constructor.
     */
    MediaList elements = new MediaList();

    private LinearLayout needPaAccountLayout;
    private TextView goPaAccountButton;

	public PromoteMePage(Context context) {
		super(context, R.layout.promote);
		elements.cacheKey = AccountManager.getInstagramId();
		
		// These must be assigned before the list-building loop and listeners below use them, since
		// the fields are declared without initializers.
		templates = new ArrayList();
		templateParser = new TemplateParser();

		promoteButton = (TextView)getRootView().findViewById(R.id.tv_promote_me);
		promoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProfile userProfile = AccountManager.getProfile();

				// isPaTemplate is false until the selected template has been parsed, so an
				// unparsed template always takes the share path.
				if(isPaTemplate(selectedIndex) && !userProfile.isPremium()){
					PremiumGate.showCredits(getContext());
				}else{
					// Renders the current template to the private file share.jpg at JPEG quality
					// 80; with no bitmap, the file is still opened and closed with nothing
					// written. Any failure is only printed and sharing continues.
					try {
						FileOutputStream fos = getHost().openFileOutput("share.jpg", Context.MODE_PRIVATE);
						Bitmap bitmap = getShareBitmap();
						if (bitmap != null){
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						}
						fos.close();
					} catch (Exception e) {
			            e.printStackTrace();
			        }

					final String caption = RemoteConfigReader.getString("CaptionText", "");
					StringBuilder captionBuilder = new StringBuilder(caption);

					// Appends " @username" for each tagged user to the configured caption, e.g.
					// caption "Hi" with users a and b gives "Hi @a @b", in map iteration order.
					tags = tagger.collectPromoteUsers();
					Iterator iter = tags.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						captionBuilder.append(" ").append("@").append((String) entry.getValue());
					}

					Intent shareIntent = new Intent(getHost(), ShareToIgmActivity.class);
					shareIntent.putExtra("pasteTitle", R.drawable.paste_title_promote);
					shareIntent.putExtra("captionText", captionBuilder.toString());
					// The outcome is handled by the HSIM_ACTIVITY_RESULT observer registered later
					// in this constructor.
					getHost().startActivityForResult(shareIntent, 1);

					JSONArray templatesJson = PromoteTemplateManager.getShowTemplates();
					String name = null;
					// If selectedIndex is outside templates, the exception is printed and the
					// events are logged with a null name.
					try {
						name = (String)((Map)templates.get(selectedIndex)).get("templateName");
					} catch (Exception e) {
						e.printStackTrace();
					}
					Map m = new HashMap();
					m.put("templateName", name);
					FlurryReporter.logEvent("PromoteMePage_promoteMeButton_Clicked", m);
					FlurryReporter.logEvent("PromoteMe_Template_Selected", m);
				}
			}
		});

		cancelButton = (TextView)getRootView().findViewById(R.id.tv_promote_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPanel(false);
			}
		});

		// Only entries marked show whose template.xml exists are added; index counts added entries
		// only, so stored positions match templates. E.g. show list A(show), B(hidden), C(show)
		// gives A→0, C→1. Each map starts with a null template, which loadTemplate fills in later.
		JSONArray templatesJson = PromoteTemplateManager.getShowTemplates();
		String defName = PromoteTemplateManager.getDefaultTemplateIndex();
		int showIndex = -1;
		if (templatesJson != null && templatesJson.length() > 0){
			try {
				int index = 0;
				for (int i = 0; i < templatesJson.length(); i++){
					JSONObject obj = templatesJson.getJSONObject(i);
					String name = obj.getString("name");
					boolean ifShow = obj.getBoolean("show");
					if (ifShow){
						String fullPath = PromoteTemplatePaths.templatesDir + File.separator + name + File.separator + "template.xml";
						if (new File(fullPath).exists()){
							Map map = new HashMap();
							map.put("templateName", name);
							map.put("template", null);
							// The first new template becomes the start page and is taken out of
							// the new-name set, so it is flagged as new only once; later new ones
							// keep isNew but remain in the set.
							if (PromoteTemplateManager.isNewTemplateName(name)){
								map.put("isNew", true);
								if (showIndex < 0){
									PromoteTemplateManager.removeNewTemplateName(name);
									showIndex = index;
								}
							}
							else{
								map.put("isNew", false);
							}
							templates.add(map);
							
							if (name.equals(defName)){
								selectedIndex = index;
							}
							templateIndexByName.put(name, index);
							index++;
						}
					}
				}
				if (showIndex >= 0){
					selectedIndex = showIndex;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Logger.log("ihspromote", "mTemplatesArray size="+templates.size());

		controlView = (PromoteMeControlView)getRootView().findViewById(R.id.control_view_promote);
		controlView.setData(this, elements);
		templateView = new com.galmelin.instamessage.free.promote.PromoteViewManager((RelativeLayout)getRootView().findViewById(R.id.show_view_promote));
        templateView.bindData(this, templates);

		needPaAccountLayout = (LinearLayout)getRootView().findViewById(R.id.need_pa_account_layout);
		goPaAccountButton = (TextView)getRootView().findViewById(R.id.tv_go_pa_account);
		goPaAccountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PremiumGate.gatePremium(PromoteMePage.this);
			}
		});

		// Stays in the loading state until onPhotoListDownloaded reports the fetch result.
		controlView.setState(PromoteControlViewState.PromoteMeControlViewState_Loading, -1);
		templateView.selectPage(selectedIndex);
		PromoteTemplateManager.setAlertNewTemplate(false);

        fetchPhotoList();
        tagger.loadPromoteUsers();
        // The observer unregisters itself first, so it acts on one result only. Element 1 of the
        // message is the result code; only code 1 with a non-empty tag map removes the tagged
        // followers, sends a "bypromote" invite for their ids and logs the two counts. The panel
        // is dismissed in every case.
        MainApplication.eventBus.register(this, "HSIM_ACTIVITY_RESULT", new Observer() {

            @Override
            public void update(Observable observable, Object o) {
                MainApplication.eventBus.unregister(PromoteMePage.this, "HSIM_ACTIVITY_RESULT");
                ArrayList params = (ArrayList)o;
                int resultCode = ((Integer)params.get(1)).intValue();

                // The paste-page event is ended only when the ShowPastePage config value is true,
                // which is its default.
                if (RemoteConfigReader.getBoolean("ShowPastePage", true))
                	FlurryReporter.endEvent("PromoteMePaste_ShareToInstagramButton_Clicked");
                if (resultCode == 1) {
                	if (tags != null && tags.size()>0){
                		FollowDatabase.getInstance().removePromoteFollowers(tags, null, null);

                    	ArrayList userIds = new ArrayList();
                    	Iterator<Map.Entry> iter = tags.entrySet().iterator();
                    	while (iter.hasNext()) {
                    		Map.Entry entry = iter.next();
                    		userIds.add((String) entry.getKey());
                    	}
                        ApiRequests.inviteWithAction(userIds, "bypromote", null).start();

                        Map map = new HashMap();
                        map.put("count", String.valueOf(tagger.followerCount));
                        FlurryReporter.logEvent("PromoteMe_AtIGMFollowers_Count", map);
                        map.clear();
                        map.put("count", String.valueOf(tagger.recommendUserCount));
                        FlurryReporter.logEvent("PromoteMe_AtIhsRecommend_Count", map);
                	}
                }
                dismissPanel(false);
            }
        });

        // Once the profile reloads, premium status may have changed, so the layout for the current
        // page is recomputed.
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                updateLayoutForTemplate(templateView.currentIndex);
            }
        });
	}

	/**
	 * Swaps between the premium prompt and the normal controls: a PA template viewed without
	 * premium hides the control view and promote button.
	 */
	public void updateLayoutForTemplate(int index){
        UserProfile userProfile = AccountManager.getProfile();
        if(isPaTemplate(index) && !userProfile.isPremium()){
            needPaAccountLayout.setVisibility(View.VISIBLE);
            goPaAccountButton.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.GONE);
            promoteButton.setVisibility(View.GONE);
        }else{
            needPaAccountLayout.setVisibility(View.GONE);
            goPaAccountButton.setVisibility(View.GONE);
            controlView.setVisibility(View.VISIBLE);
            promoteButton.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Returns true only when index is below the list size and that template has been parsed with
     * status PA.
     */
    private boolean isPaTemplate(int index){
        if(templates != null && templates.size() > 0 && index < templates.size()){
            HashMap map = (HashMap)templates.get(index);
            PromoteTemplate pt = (PromoteTemplate)map.get("template");
            if(pt != null){
                return pt.getStatus() == PromoteMode.PA;
            }
        }

        return false;
    }

    /**
     * Counts photo elements whose source is photo_small or photo_large. Exactly one gives Single
     * with that element's index. Zero or several give Multi with -1, e.g. two such slots give
     * Multi, -1. A null or empty list gives Loading with -1. The result map holds "type" and
     * "index".
     */
    private HashMap resolveViewState(ArrayList elements){
        PromoteControlViewState state;
        int index = -1;
        int count = 0;

        if(elements != null && elements.size() !=0){
           for(PromoteElement pe : (ArrayList<PromoteElement>)elements){
               if(pe instanceof PhotoElement){
                  String source = ((PhotoElement)pe).getInfo().getSource();
                  if(source!= null && (source.equals("photo_small") || source.equals("photo_large"))){
                       count++;
                       index = ((PhotoElement)pe).getIndex();
                  }
               }
           }

            if(count == 1){
               state = PromoteControlViewState.PromoteMeControlViewState_Single;
            }else{
               state = PromoteControlViewState.PromoteMeControlViewState_Multi;
               index = -1;
            }
        }else{
            state = PromoteControlViewState.PromoteMeControlViewState_Loading;
        }

        HashMap m = new HashMap();
        m.put("type", state);
        m.put("index", index);

        return m;
    }

    // initialize all of the elements thumbnail image view and download used photo for the first time
    private void loadElement(final PromoteElement element, final int photoTag, String url){
        // Only elements still flagged hidden are loaded; the others are left untouched.
        if(element.isHidden()){
            if(element instanceof PhotoElement){
              loadPhotoElement((PhotoElement)element, photoTag, url);
           }else if(element instanceof TextElement){
              loadTextElement((TextElement)element, photoTag, url);
           }
        }
    }

    /**
     * Chooses the path and URL from the element's source and downloads into the map/index
     * callback. An unknown or null source loads nothing.
     */
    private void loadPhotoElement(final PhotoElement element, final int index, String url){

        String localPath;
        final HashMap map = new HashMap();
        String source = element.getInfo().getSource();

        if(source != null){
            // photo_small slots need only the thumbnail.
            if(source.equals("photo_small")){
               localPath = element.getThumbnailPath();
               url = element.getThumbnailUrl();
               map.put("elementInfo", element);
               map.put("localPath", localPath);
            }else if(source.equals("photo_large")){

                // For photo_large, the thumbnail is fetched first if its file is missing,
                // reporting through the same map and index; the standard image is then requested
                // below.
                localPath = element.getThumbnailPath();
                if(localPath != null){
                    File thumbnailFile = new File(localPath);
                    if(!thumbnailFile.exists()){
                        FileDownloadRequest loader = FileDownloadRequest.create(element.getThumbnailUrl(), new SimpleCallback(localPath, "PromotePhoto", -1){
                            @Override
                            public void onFail(int errorCode, boolean server, String errorMsg) {
                                super.onFail(errorCode, server, errorMsg);
                                photoLoaders.remove(element.getThumbnailUrl());
                                onElementLoaded(map, index, false);
                            }
                            @Override
                            public void onSuccess(Object obj) {
                                super.onSuccess(obj);
                                photoLoaders.remove(element.getThumbnailUrl());
                                onElementLoaded(map, index, true);
                            }
                        });
                        if(loader != null){
                            FileDownloadRequest oldLoader = (FileDownloadRequest)photoLoaders.get(element.getThumbnailUrl());
                            if(oldLoader != null)
                                oldLoader.cancel();
                            photoLoaders.put(element.getThumbnailUrl(), loader);
                            loader.start();
                        }
                    }
                }

               localPath = element.getStandardPath();
               url = element.getStandardUrl();
               map.put("elementInfo", element);
               map.put("localPath", localPath);
            }
            else if(source.equals("profile")){
               // Profile photos are downloaded only when the cache gives a path and that file does
               // not exist yet. The map stays empty here, so the callbacks pass an empty map.
               localPath = CacheManager.getCachedFilePath(element.getThumbnailUrl());
               if(localPath == null){
                   return;
               }
               File userPhotoFile = new File(localPath);
               if(userPhotoFile.exists()){
                   return;
               }
               url = element.getThumbnailUrl();
            }else{
               Logger.log("ihspromote", "wrong source");
               return;
            }

            // Final copy of the chosen URL, so the listener removes the same key it was stored
            // under.
            final String wrong_url = url;
            FileDownloadRequest loader = FileDownloadRequest.create(url, new ResponseListener(){

                @Override
                public void onFail(int errorCode, boolean server,
                        String errorMsg) {
                    photoLoaders.remove(wrong_url);
                    onElementLoaded(map, index, false);
                }

                @Override
                public void onSuccess(Object obj) {
                    photoLoaders.remove(wrong_url);
                    onElementLoaded(map, index, true);
                }

            });
            // If create returns null, nothing is downloaded and no callback fires.
            if(loader != null){
                FileDownloadRequest oldLoader = (FileDownloadRequest)photoLoaders.get(wrong_url);
                if(oldLoader != null)
                    oldLoader.cancel();
                photoLoaders.put(wrong_url, loader);
                loader.start();
            }
        }
    }

    /**
     * Only the username source is handled: the profile username is set and shown at once, with no
     * download and a null local path.
     */
    private void loadTextElement(TextElement element, int photoIndex, String url){
        final HashMap map = new HashMap();
        String localPath;

        localPath = null;
        map.put("elementInfo", element);
        map.put("localPath", localPath);

        String source = element.getInfo().getSource();
        if(source != null){
            if(source.equals("username")){
                UserProfile userProfile = AccountManager.getProfile();
                String username = userProfile.attributes.username;
                element.setUsername(username);
                if(templateView != null){
                    showElement(map, photoIndex);
                }
            }
        }
    }

    /**
     * The array holds two slots per element: 2i for the thumbnail and 2i+1 for the standard URL.
     * Non-photo elements leave both null. E.g. 3 elements give length 6, and element 1 uses slots
     * 2 and 3. The array is stored before loading starts, so a cancel issued during loading still
     * finds it.
     */
    private void loadElements(ArrayList templateElements, final int index){

    	 final String[] urls = new String[templateElements.size() * 2];
		 pendingUrlsByIndex.put(index, urls);

		 for(int i = 0; i< templateElements.size(); i++){
			 final PromoteElement element = (PromoteElement)templateElements.get(i);
			 if(element instanceof PhotoElement){
				 urls[2 * i] = ((PhotoElement)element).getThumbnailUrl();
				 urls[2 * i + 1] = ((PhotoElement)element).getStandardUrl();
			 }
			 loadElement(element, index, urls[2 * i]);
		 }
    }

    /**
     * Does nothing until the template is parsed. A template that needs a refresh is handed to
     * getTemplateElements and nothing is loaded here. Otherwise slots are filled from the media
     * list once it is ready, or with a null list before then.
     */
    private void loadTemplateElements(final HashMap map, final int index){
    	 PromoteTemplate template = (PromoteTemplate)map.get("template");
    	 if(template != null){
	    	 final ArrayList templateElements;
	    	 if(! template.isNeedsRefresh()){
	    		 if(photoListReady){
	    			 templateElements = templateView.getTemplateElementsWithPhotos(map, elements, index, 0);
	    		 }else{
	    			 templateElements = templateView.getTemplateElementsWithPhotos(map, null, index, 0);
	    		 }
	    	 }else{
	    		 templateElements = null;
	    		 templateView.getTemplateElements(map, index);
	    	 }
	    	 if(templateElements != null){
	    		 loadElements(templateElements, index);
	    	 }
    	 }
    }

    /**
     * A failed download shows the placeholder through onElementUpdated instead of the loaded
     * image.
     */
    private void onElementLoaded(HashMap map, int photoIndex, boolean ok){
        if(ok){
        	 showElement(map, photoIndex);
        }else{
        	 showElementPlaceholder(map, photoIndex);
        }
    }

    private void showElement(HashMap map, int photoIndex){
        if(map != null && templateView != null){
            templateView.onElementLoaded(map, photoIndex);
        }
    }

    private void showElementPlaceholder(HashMap map, int photoIndex){
        if(map != null && templateView != null){
            templateView.onElementUpdated(map, photoIndex);
        }
    }

	PromoteViewManager templateView;
	public PromoteMeControlView controlView;
	private ArrayList templates;
	private TemplateParser templateParser;
	private InstagramRequest request;

    /**
     * Requests up to 20 media items. When appendPage returns false, the result counts as a
     * failure. On success, the state update runs first, and then adapter group 0 is refilled with
     * the whole list.
     */
    private void fetchPhotoList() {
        request = InstagramApi.getUserMedia(AccountManager.getInstagramId(), 20, new ResponseListener() {

            @Override
            public void onFail(int errorCode, boolean server, String errorMsg) {
                onPhotoListDownloaded(false);
            }

            @Override
            public void onSuccess(Object obj) {
                if (! elements.appendPage((JSONObject)obj)) {
                    onPhotoListDownloaded(false);
                } else {
                    onPhotoListDownloaded(true);
                    controlView.adapter.clearGroup(0);
                    controlView.adapter.addItems(0, elements);
                }
            }
        });
        if (request != null) {
            request.start();
        }
    }

    /**
     * The callback runs near the end of destroy, just before super.destroy.
     */
    public void setFinishCallback(Runnable r){
    	finishCallback = r;
    }

    private Runnable finishCallback;

    /**
     * Appends a placeholder map (isNew, unparsed) for each non-empty name and remembers the first
     * as selectName. Then templates is rebuilt in the show-list order, keeping only shown entries
     * and renumbering names from 0. E.g. templates A,B plus new C with show list C,A gives C→0,
     * A→1 and selects page 0. With no new name, the page at selectedIndex is kept. An exception
     * during the rebuild is printed and leaves the list and map as they stood after the appends.
     */
    public void updateTemplateNames(String[] list){
    	String selectName = "";
    	if (list != null && list.length > 0){
		    for (String name : list){
		    	if (!TextUtils.isEmpty(name)){
		    		try {
		    			if (TextUtils.isEmpty(selectName)){
		    				selectName = name;
		    			}
			    		Map map = new HashMap();
						map.put("templateName", name);
						map.put("template", null);
			    		map.put("isNew", true);
			    		templates.add(map);
			    		templateIndexByName.put(name, templates.indexOf(map));
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
			    }
		    }
    	}
    	
		try {
			JSONArray templatesJson = PromoteTemplateManager.getShowTemplates();
			ArrayList showTemplates = new ArrayList();
			int index = selectedIndex;
			
			int number = 0;
			HashMap tmpTemplateIndexByName = new HashMap();

			for (int i = 0; i < templatesJson.length(); i++) {
				JSONObject obj = templatesJson.getJSONObject(i);
				String name = obj.getString("name");
				boolean ifShow = obj.getBoolean("show");
				if (ifShow){
					int n = ((Integer)templateIndexByName.get(name)).intValue();
					showTemplates.add((HashMap)templates.get(n));
					if (name.equals(selectName))
						index = number;
					tmpTemplateIndexByName.put(name, number++);
				}
			}
			
			// The field objects are replaced rather than edited in place; the view manager is then
			// refreshed and moved to the chosen page.
			templateIndexByName = (HashMap)tmpTemplateIndexByName.clone();
			templates = (ArrayList)showTemplates.clone();
			
			templateView.refresh();
			templateView.selectPage(index);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Parses template.xml the first time a page is loaded and caches the result in the map under
	 * "template"; a missing file is printed and the template stays null, so no elements load.
	 */
	public void loadTemplate(int index){
		if (this.templates != null && index < this.templates.size()){
			HashMap map = (HashMap)this.templates.get(index);
			if (map != null){
				if (map.get("template") == null){
					String fullPath = PromoteTemplatePaths.templatesDir + File.separator + map.get("templateName") + File.separator + "template.xml";
					try {
						FileInputStream in = new FileInputStream(fullPath);
						try {
							PromoteTemplate pt = templateParser.parse(in);
							pt.updateType();
							map.put("template", pt);
						} finally {
							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				loadTemplateElements(map, index);
			}
		}
	}

    /**
     * Marks the list ready even on failure, so later loads use the media list. Each page the view
     * manager currently holds is filled and loaded on success, and only the selected page decides
     * the state. Failure then overrides the state with ConnectionError, and an empty list gives
     * NoPhotos. If the selected page is not held, the state stays Loading.
     */
    public void onPhotoListDownloaded(boolean result){
        Logger.log("ihspromote", "photoList download finished");
        photoListReady = true;
        if(controlView == null || templateView == null)return;
        PromoteControlViewState state = PromoteControlViewState.PromoteMeControlViewState_Loading;
        int photoIndex = -1;
        HashMap resolveState;

        ArrayList templateViewIndexReference = templateView.getViewIndexes();
        for(Integer index: (ArrayList<Integer>)templateViewIndexReference){
            HashMap map = (HashMap) templates.get(index);
            ArrayList eles = templateView.getTemplateElementsWithPhotos(map, elements, index, 0);
            if(eles != null && result){
                if(index == selectedIndex){
                    resolveState = resolveViewState(eles);
                    state = (PromoteControlViewState)resolveState.get("type");
                    photoIndex = (int)resolveState.get("index");
                }
                loadElements(eles, index);
            }
        }

        if(!result){
           state = PromoteControlViewState.PromoteMeControlViewState_ConnectionError;
        }else{
           if(elements.isEmpty())
               state = PromoteControlViewState.PromoteMeControlViewState_NoPhotos;
        }

        controlView.setState(state, photoIndex);
    }

    /**
     * The control state is recomputed only once the list is ready and the template is parsed, and
     * then from the template's own elements.
     */
    public void setSelectedTemplate(int index){
        selectedIndex = index;
        if(photoListReady && index < templates.size()){
            HashMap map = (HashMap) templates.get(index);
            if(map != null){
                PromoteTemplate template = (PromoteTemplate)map.get("template");
                if(template != null){
                    ArrayList eles = template.getElements();
                    HashMap resolveState = resolveViewState(eles);
                    int photoIndex = (int)resolveState.get("index");
                    PromoteControlViewState state = (PromoteControlViewState)resolveState.get("type");
                    controlView.setState(state, photoIndex);
                }
            }
        }
    }

	/**
	 * Cancels and removes every loader whose URL is in that page's array; since loaders are keyed
	 * by URL, a download shared with another page is cancelled too.
	 */
	public void releasePhotoLoaders(int index){
		String[] oldUrls = (String[])pendingUrlsByIndex.get(index);
	    if(oldUrls != null){
	        for(String url : oldUrls){
	            FileDownloadRequest loader = (FileDownloadRequest)photoLoaders.remove(url);
	            if(loader != null){
	                loader.cancel();
	            }
	        }
	    }
	}

	public Bitmap getShareBitmap(){
		Bitmap bitmap = null;
		if (templateView != null)
			bitmap = templateView.getShareBitmap();
		return bitmap;
	}

	/**
	 * Fills only the selected page, passing photoCount where the other callers pass 0.
	 */
	public void loadMorePhotos(int photoCount) {
        if(selectedIndex < templates.size()){
            ArrayList<PromoteElement> eles = templateView.getTemplateElementsWithPhotos((HashMap) templates.get(selectedIndex), elements, selectedIndex, photoCount);
            if(eles != null){
                loadElements(eles, selectedIndex);
            }
        }
	}

	public void refreshPhotos(){
	    if(selectedIndex < templates.size()){
            ArrayList eles = templateView.getTemplateElementsWithPhotos((HashMap) templates.get(selectedIndex), elements, selectedIndex, 0);
            if(eles != null){
                loadElements(eles, selectedIndex);
            }
        }
	}



	/**
	 * Destroys any panel presented on top first, then dismisses this one.
	 */
	@Override
	public void onDestroy(){

		if (getPresentedPanel() != null){
			getPresentedPanel().onDestroy();
		}

		dismissPanel(false);

	}

	/**
	 * The order matters: all requests are cancelled, then the default name is saved by matching
	 * selectedIndex in templateIndexByName, which has to happen before that map is cleared. Shared
	 * state is cleared after that, and finishCallback runs last, before super.destroy.
	 */
	@Override
    protected void destroy(){
        if (request != null) {
            request.cancel();
            request = null;
        }
        tagger.cancelRequests();
        controlView.cancelTask();
        if (pendingUrlsByIndex != null){
	        for(Object key : pendingUrlsByIndex.keySet()){
	        	releasePhotoLoaders(((Integer)key).intValue());
	        }
        }

    	Iterator iter = templateIndexByName.entrySet().iterator();
    	while (iter.hasNext()) {
    		Map.Entry entry = (Map.Entry) iter.next();
    		Integer val = (Integer)entry.getValue();
    		// If no name has the selected index, the stored default stays unchanged.
    		if (selectedIndex == val.intValue()){

				PromoteTemplateManager.setDefaultTemplate(String.valueOf(entry.getKey()));
				Logger.log("ihspromote", "current template name="+entry.getKey());
    		}
    	}

		pendingUrlsByIndex.clear();
		elements.clear();

		controlView.stopPhotos();
		templateView.clear();
		templateIndexByName.clear();

		System.gc();

		if (finishCallback != null)
			finishCallback.run();
        super.destroy();
    }
}
