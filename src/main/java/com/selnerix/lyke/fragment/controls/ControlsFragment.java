/*
 * Drives the rating flow over a map target. Like and dislike buttons slide in, and a tap freezes
 * the current location and starts a nearby-places search. When results arrive, a places list
 * slides in, tinted by the choice, and picking a row builds a ParseRating, hands it to the host
 * activity and saves it in the background. Three VerticalSlidingLayouts hold the buttons, the
 * places list and the change-location button. Async results come back as named UI commands whose
 * actions are registered in initUICommands. State needed to rebuild the screen after a
 * configuration change is copied into RetainedData and reapplied once the root has been laid out.
 */
package com.selnerix.lyke.fragment.controls;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.R;
import com.selnerix.lyke.configuration_change_handler.ConfigurationChangeHandler;
import com.selnerix.lyke.configuration_change_handler.RestorableFragment;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.async_data_model.AsyncData;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.async_data_model.AsyncDataUtils;
import com.selnerix.lyke.data.foursquare.FoursquareData;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.data.parse.ParseRatingData;
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.PassiveLocationProvider;
import com.selnerix.lyke.ui_elements.LykeButton;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout.State;
import com.selnerix.lyke.utils.Utils;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class ControlsFragment extends RestorableFragment implements PassiveLocationListener
{
	// Commands
	private static final String COMMAND_CONTROLS_ON_PLACES_LOADED = "COMMAND_CONTROLS_ON_PLACES_LOADED";
	private static final String COMMAND_CONTROLS_ON_RATING_SAVED = "COMMAND_CONTROLS_ON_RATING_SAVED";
	private static final String COMMAND_CONTROLS_ON_RATING_NOT_SAVED = "COMMAND_CONTROLS_ON_RATING_NOT_SAVED";
	
	// Tags
	private static final String DATA_KEY = "CONTROLS_FRAGMENT";
	
	// Used to notify the parent
	private ControlsFragmentListener controlsFragmentListener;
	
	// Animation
	private VerticalSlidingLayout buttonsSlider;
	/**
	 * These three state fields only hold what restoreData copied in; they are read once, in the
	 * first global layout, to choose show or hide. The live state is always read from the slider's
	 * getCurrentState().
	 */
	private VerticalSlidingLayout.State buttonsSliderState;
	private VerticalSlidingLayout placesSlider;
	private VerticalSlidingLayout.State placesSliderState;
	private VerticalSlidingLayout changeLocationButtonSlider;
	private VerticalSlidingLayout.State changeLocationButtonSliderState;
	
	// UI
	private ViewGroup questionContainer;
	private TextView questionTextView;
	private ViewGroup placesListContainer;
	private ListView placesList;
	private LykeButton likeButton;
	private LykeButton dislikeButton;
	private ViewGroup root;
	private ViewGroup placesContainer;
	private LykeButton changeLocationButton;
	private ViewGroup changeLocationButtonContainer;
	private ImageView mapTarget;
	
	// Colors
	private static int COLOR_LIKE;
	/**
	 * Static, so they are shared by every instance and rewritten on each onAttach.
	 */
	private static int COLOR_DISLIKE;
	
	// Animation
	private final Interpolator mapTargetInterpolator = new OvershootInterpolator(1.0f);
	/**
	 * The last map-target animation, kept so a new one can cancel it before starting.
	 */
	private AnimatorSet mapTargetAnimator;
	
	// Data
	private LatLng latLng;
	private ParseGeoPoint geoPoint;
	private Location location;
	/**
	 * The button last tapped; it picks the question header colour and goes into the rating.
	 */
	private boolean like;
	/**
	 * The search started by the last tap, retained across configuration changes so a new view can
	 * wait on the same request.
	 */
	private FoursquareData foursquareData;
	private Place place;
	private ParseRating rating;
	
	// State flags
	private boolean blocked;
	/**
	 * Set when the list has just been filled and consumed by the places slider's layout listener.
	 */
	private boolean showPlaces = false;

    @Override
    public void onAttach(Activity activity)
    {
	super.onAttach(activity);
	try
	{
	    // A host that doesn't implement the interface fails here, at attach time, with a message
	    // naming the activity.
	    controlsFragmentListener = (ControlsFragmentListener) activity;
	}
	catch (ClassCastException e)
	{
	    throw new ClassCastException(activity.toString() + " must implement ControlsFragmentListener");
	}
	
	// The like colour is the colour of the top rating and the dislike colour that of rating 0.
	COLOR_LIKE = Rating.getRatingColor(Rating.MAX_RATING);
	COLOR_DISLIKE = Rating.getRatingColor(0);
    }

    @Override
    public void saveData(ConfigurationChangeHandler configurationChangeHandler)
    {
	RetainedData data = new RetainedData();
	data.like = like;
	data.location = location;
	data.foursquareData = foursquareData;
	data.place = place;
	data.blocked = blocked;
	data.showPlaces = showPlaces;
	// Reads the sliders' live states from the views, so the view must already have been created.
	data.buttonsSliderState = buttonsSlider.getCurrentState();
	data.placesSliderState = placesSlider.getCurrentState();
	data.changeLocationButtonSliderState = changeLocationButtonSlider.getCurrentState();
	data.rating = rating;
	configurationChangeHandler.saveData(DATA_KEY, data);
    }

    @Override
    public void restoreData(ConfigurationChangeHandler configurationChangeHandler)
    {
	RetainedData data = (RetainedData) configurationChangeHandler.getData(DATA_KEY);
	if (data != null)
	{
	    like = data.like;
	    // This runs before blocked is copied below, so it is checked against the current flag
	    // rather than the saved one, which lets the restored fix through on a fresh instance.
	    if (data.location != null)
		setLocation(data.location);
	    foursquareData = data.foursquareData;
	    place = data.place;
	    blocked = data.blocked;
	    showPlaces = data.showPlaces;
	    // Not applied here; onGlobalLayout shows or hides each slider from these once the root has
	    // a height.
	    buttonsSliderState = data.buttonsSliderState;
	    placesSliderState = data.placesSliderState;
	    changeLocationButtonSliderState = data.changeLocationButtonSliderState;
	    rating = data.rating;
	}
    }

    @Override
    public void initUICommands(ConfigurationChangeHandler configurationChangeHandler)
    {
	configurationChangeHandler.setCommandAction(COMMAND_CONTROLS_ON_PLACES_LOADED, new Runnable()
	{
	    @Override
	    public void run()
	    {
		onPlacesLoaded();
	    }
	});
	
	configurationChangeHandler.setCommandAction(COMMAND_CONTROLS_ON_RATING_SAVED, new Runnable()
	{
	    @Override
	    public void run()
	    {
		// Hands over the rating built in post, then unblocks so location updates and showControls
		// work again.
		controlsFragmentListener.onRatingSaved(rating);
		unblock();
	    }
	});
	
	configurationChangeHandler.setCommandAction(COMMAND_CONTROLS_ON_RATING_NOT_SAVED, new Runnable()
	{
	    @Override
	    public void run()
	    {
		// A failed save is not reported as saved: the user is told, and the controls unblock.
		Toast.makeText(getActivity(), "Your rating could not be saved", Toast.LENGTH_LONG).show();
		controlsFragmentListener.onRatingNotSaved(rating);
		unblock();
	    }
	});
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_controls, container, false);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		root = (ViewGroup) view.findViewById(R.id.root);
    	buttonsSlider = (VerticalSlidingLayout) view.findViewById(R.id.buttons_slider);
		// Gestures are off on all three sliders, so they move only through the show and hide calls
		// in this class.
		buttonsSlider.setGesturesEnabled(false);
    	likeButton = (LykeButton) getView().findViewById(R.id.like_button);
    	dislikeButton = (LykeButton) getView().findViewById(R.id.dislike_button);
    	
    	placesSlider = (VerticalSlidingLayout) view.findViewById(R.id.places_slider);
		placesSlider.setGesturesEnabled(false);
    	placesContainer = (ViewGroup) view.findViewById(R.id.places_container);
    	questionTextView = (TextView) view.findViewById(R.id.question);
    	questionContainer = (ViewGroup) view.findViewById(R.id.question_container);
    	placesListContainer = (ViewGroup) view.findViewById(R.id.places_list_container);
    	placesList = (ListView) view.findViewById(R.id.places_list);
    	
    	changeLocationButtonSlider = (VerticalSlidingLayout) getView().findViewById(R.id.change_location_button_slider);
    	changeLocationButtonSlider.setGesturesEnabled(false);
    	changeLocationButtonContainer = (ViewGroup) getView().findViewById(R.id.change_location_button_container);
    	changeLocationButton = (LykeButton) getView().findViewById(R.id.change_location_button);
    	mapTarget = (ImageView) getView().findViewById(R.id.map_target);

		likeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLike(true);
				doButtonClickedActions();
			}
		});
		
		dislikeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLike(false);
				doButtonClickedActions();
			}
		});
		
		changeLocationButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button and map target are hidden before the host is told, so the host sees
				// them already sliding away.
				hideChangeLocationButton();
				controlsFragmentListener.onChangeLocationButtonPressed();
			}
		});
		
		// Shows the places slider once it has been laid out after the places list was filled
		placesSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
		    @Override
		    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		    {
		        // The flag is cleared after one show, so later layouts of the slider don't reopen
		        // it after the user has picked a place.
		        if (showPlaces)
		        {
		            placesSlider.show();
		            showPlaces = false;
		        }
		    }
		});
		
		ViewTreeObserver vto = root.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
	    {
	    	@Override
	    	public void onGlobalLayout()
	    	{
	    		// Removing itself makes the restore below run once per view.
	    		root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	    		// The hidden position needs the root's real height, which is 0 before the first
	    		// layout.
	    		buttonsSlider.setHiddenY(root.getHeight());
	    		// SHOWING counts as shown, so a slide cut short by a rotation ends shown; on first
	    		// creation the states are null and every slider is hidden.
	    		if (buttonsSliderState == State.SHOWING || buttonsSliderState == State.SHOWN) buttonsSlider.show(); else buttonsSlider.hide();
	    		placesSlider.setHiddenY(root.getHeight());
	    		// The places slider isn't shown directly: the code waits for the retained search
	    		// and reruns onPlacesLoaded, which refills the list and sets showPlaces.
	    		if (placesSliderState == State.SHOWING || placesSliderState == State.SHOWN)
	    			AsyncDataUtils.waitForDataReceived(foursquareData, new AsyncDataListener<AsyncData>()
	    			{
						@Override
						public void onDataReceived(AsyncData data)
						{
				    		executeUICommand(COMMAND_CONTROLS_ON_PLACES_LOADED);
						}
	    			});
	    		else placesSlider.hide();
	    		changeLocationButtonSlider.setHiddenY(root.getHeight());
	    		if (changeLocationButtonSliderState == State.SHOWING || changeLocationButtonSliderState == State.SHOWN) showChangeLocationButton(); else hideChangeLocationButton();
	    	}
	    });
	}

	public void showChangeLocationButton()
	{
		changeLocationButtonSlider.show();
		showMapTarget();
	}
	
	public void hideChangeLocationButton()
	{
		changeLocationButtonSlider.hide();
		hideMapTarget();
	}

	private void setLike(boolean value)
	{
		like = value;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	private void doButtonClickedActions()
	{
		// Blocking first freezes location, so the search, latLng passed below and the later rating
		// all use the same fix.
		block();
		showPlaces();
		controlsFragmentListener.onRatingButtonPressed(latLng);
	}

	private void showPlaces()
	{
		buttonsSlider.hide();
		// Searches around the frozen fix; completion is handled through the wait below, which
		// routes it to onPlacesLoaded as a UI command.
		foursquareData = new FoursquareData(Utils.getLatLngFromLocation(location), 50, FoursquareData.Type.SEARCH, new AsyncDataListener<FoursquareData>()
		{
			@Override
			public void onDataReceived(FoursquareData data)
			{
			}
		});
		AsyncDataUtils.waitForDataReceived(foursquareData, new AsyncDataListener<AsyncData>()
		{
			@Override
			public void onDataReceived(AsyncData data)
			{
				executeUICommand(COMMAND_CONTROLS_ON_PLACES_LOADED);
			}
		});
	}

	private void onPlacesLoaded()
	{
		ArrayList<FoursquarePlace> closestPlaces = FoursquareData.getClosestPlaces(foursquareData.getData());
		// The array is one longer than the list, and the spare last slot takes UNKNOWN_PLACE: with
		// 3 nearby places, indices 0 to 2 hold them and index 3 holds the sentinel.
		final Place[] places = closestPlaces.toArray(new Place[closestPlaces.size() + 1]);
		places[places.length - 1] = Place.UNKNOWN_PLACE;
		// With no nearby places the list is never shown: the rating is posted at the user's own
		// position and the slider is hidden.
		if (closestPlaces.size() == 0)
		{
			place = Place.UNKNOWN_PLACE;
			post();
			placesSlider.hide();
		}
		else addPlacesToList(places);
	}

	private void addPlacesToList(final Place[] places)
	{
		// The header colour matches the tapped button, so setLike must run before the search
		// starts.
		if (like)
			questionContainer.setBackgroundColor(COLOR_LIKE);
		else
			questionContainer.setBackgroundColor(COLOR_DISLIKE);
		PlacesArrayAdapter adapter = new PlacesArrayAdapter(getActivity(), places);
		placesList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes the same array as the adapter, so the last row posts
				// UNKNOWN_PLACE. One pick per list: a second tap posts nothing.
				placesList.setOnItemClickListener(null);
				place = places[position];
				post();
				placesSlider.hide();
			}
		});
		placesList.setAdapter(adapter);
		// The slider opens in the layout listener once setAdapter has caused a new layout, not
		// here.
		showPlaces = true;
	}

	private void post()
	{
		ParseUser user = ParseUser.getCurrentUser();
		rating = new ParseRating();
		// An identity check on the sentinel: for "Other place" the rating sits at the user's fix,
		// otherwise at the chosen place's location.
		if (place == Place.UNKNOWN_PLACE)
			rating.setLocation(Utils.getParseGeoPointFromLatLng(latLng));
		else
			rating.setLocation(Utils.getParseGeoPointFromLatLng(place.getLocation()));
		// Accuracy is stored only when the fix carries one.
		if (location.hasAccuracy()) rating.setAccuracy(location.getAccuracy());
		rating.setLike(like);
		// Without a signed-in user the rating is saved with no user set.
		if (user != null) rating.setUser(user);
		rating.setSource(1);
		rating.setPlaceSource(place.getSource());
		rating.setPlaceExternalId(place.getId());
		rating.setPlaceName(place.getName());
		rating.setPlaceCategory(place.getCategory().getName());
		rating.setPlaceCategoryId(place.getCategory().getId());
		rating.setPlaceLocation(ParseRatingData.getStringFromLatLng(place.getLocation()));
		// The user's own fix is kept as a string next to the place location, whichever location
		// was chosen above.
		rating.setOriginalLocation(ParseRatingData.getStringFromLatLng(latLng));
		// The listener hears about the rating before it is saved. onRatingSaved follows when the
		// save succeeds, onRatingNotSaved when it fails.
		controlsFragmentListener.onPlaceSelected(rating, latLng);
		rating.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException e)
			{
				executeUICommand(e == null ? COMMAND_CONTROLS_ON_RATING_SAVED : COMMAND_CONTROLS_ON_RATING_NOT_SAVED);
			}
		});
	}

	public void showControls()
	{
		// Buttons come back only when both sliders are fully hidden and no rating is pending; the
		// old list is cleared so stale places don't show next time.
		if (placesSlider.getCurrentState() == State.HIDDEN && buttonsSlider.getCurrentState() == State.HIDDEN && !blocked)
		{
			buttonsSlider.show();
			clearPlacesList();
		}
	}

	public void hideRatingButtons()
	{
		buttonsSlider.hide();
	}

	private void showMapTarget()
	{
		playMapTargetAnimation(1, 1);
	}
	
	private void hideMapTarget()
	{
		playMapTargetAnimation(0, 0);
	}

	private void playMapTargetAnimation(float alpha, float scale)
	{
		// Cancelling a running set keeps two animations from fighting over the same properties.
		if (mapTargetAnimator != null && mapTargetAnimator.isRunning()) mapTargetAnimator.cancel();
		// ObjectAnimator with a single value animates from the property's current value, so an
		// interrupted show or hide continues from where it stopped.
		Animator mapTargetScaleX = ObjectAnimator.ofFloat(mapTarget, "scaleX", scale);
		Animator mapTargetScaleY = ObjectAnimator.ofFloat(mapTarget, "scaleY", scale);
		Animator mapTargetAlpha = ObjectAnimator.ofFloat(mapTarget, "alpha", alpha);
		ArrayList<Animator> animators = new ArrayList<Animator>();
		animators.add(mapTargetScaleX);
		animators.add(mapTargetScaleY);
		animators.add(mapTargetAlpha);
		mapTargetAnimator = new AnimatorSet();
		mapTargetAnimator.playTogether(animators);
		// 500 ms for the set, with the shared overshoot interpolator giving a small bounce past
		// the target.
		mapTargetAnimator.setDuration(500);
		mapTargetAnimator.setInterpolator(mapTargetInterpolator);
		mapTargetAnimator.start();
	}

	private void clearPlacesList()
	{
		placesList.setAdapter(null);
	}
	
	public void setLocation(Location location)
	{
		// Fixes that arrive while blocked are dropped, not queued; the next fix after unblock
		// takes effect.
		if (!blocked)
		{
			this.location = location;
			latLng = Utils.getLatLngFromLocation(location);
			geoPoint = Utils.getParseGeoPointFromLatLng(latLng);
		}
	}
	
	private void block()
	{
		blocked = true;
	}

	private void unblock()
	{
		blocked = false;
	}
	
	public boolean isBlocked()
	{
		return blocked;
	}
	
	/**
	 * These three getters return the live slider states, unlike the restored fields.
	 */
	public State getChangeLocationButtonSliderState()
	{
		return changeLocationButtonSlider.getCurrentState();
	}
	
	public State getButtonsSliderState()
	{
		return buttonsSlider.getCurrentState();
	}
	
	public State getPlacesSliderState()
	{
		return placesSlider.getCurrentState();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		setLocation(location);
	}

	@Override
	public void setPassiveLocationProvider(PassiveLocationProvider passiveLocationProvider)
	{
		// Registers this fragment, so fixes arrive through onLocationChanged and setLocation.
		passiveLocationProvider.addPassiveLocationListener(this);
	}
	
	/**
	 * Fragment state kept across configuration changes
	 */
	private static class RetainedData
	{
		private boolean like;
		/**
		 * Reapplied through setLocation, which recomputes latLng and geoPoint from it.
		 */
		private Location location;
		private FoursquareData foursquareData;
		private Place place;
		private boolean blocked;
		private boolean showPlaces;
		private State buttonsSliderState;
		private State placesSliderState;
		private State changeLocationButtonSliderState;
		private ParseRating rating;
	};
	
	/**
	 * Interface for notifying parent component
	 */
	public interface ControlsFragmentListener
	{
	    /**
	     * For one rating the calls come in this order: onRatingButtonPressed on the tap,
	     * onPlaceSelected before the save, then either onRatingSaved or onRatingNotSaved.
	     */
	    public void onRatingButtonPressed(LatLng latLng);
		public void onPlaceSelected(ParseRating rating, LatLng latLng);
		public void onChangeLocationButtonPressed();
		public void onRatingSaved(ParseRating rating);
		public void onRatingNotSaved(ParseRating rating);
	}
}
