/*
 * Runs the rating flow on the map screen's controls: a like or dislike press freezes the user's
 * location, starts a nearby Foursquare search, shows the results in a sliding list with an extra
 * unknown-place row, and saves the chosen place as a ParseRating in the background. Asynchronous
 * results never touch views directly; they request named UI commands that initUICommands binds to
 * actions. The host activity is the ControlsFragmentListener and hears of each step. Location,
 * search data, slider states and the pending rating go to a RetainedData across configuration
 * changes and are reapplied once the new layout has a height.
 */
package com.selnerix.lyke.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.R;
import com.selnerix.lyke.configuration_change_handler.ConfigurationChangeHandler;
import com.selnerix.lyke.configuration_change_handler.RestorableFragment;
import com.selnerix.lyke.data.PlacesArrayAdapter;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.async_data_model.AsyncData;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.async_data_model.AsyncDataUtils;
import com.selnerix.lyke.data.foursquare.FoursquareData;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.data.parse.ParseRatingData;
import com.selnerix.lyke.ui.LykeButton;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;
import com.selnerix.lyke.utils.Utils;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class ControlsFragment extends RestorableFragment
{
	/**
	 * Key under which the RetainedData snapshot is stored in, and read back from, the
	 * ConfigurationChangeHandler.
	 */
	private static final String DATA_KEY = "CONTROLS_FRAGMENT";
	/**
	 * Command names; initUICommands binds each to a Runnable, and async callbacks request them by
	 * name through executeUICommand.
	 */
	private static final String COMMAND_CONTROLS_ON_PLACES_LOADED = "COMMAND_CONTROLS_ON_PLACES_LOADED";
	private static final String COMMAND_CONTROLS_ON_RATING_SAVED = "COMMAND_CONTROLS_ON_RATING_SAVED";
	private static final String COMMAND_CONTROLS_ON_RATING_NOT_SAVED = "COMMAND_CONTROLS_ON_RATING_NOT_SAVED";
	private FoursquareData foursquareData;
	private Location location;
	private Place place;
	/**
	 * True from a like/dislike press until the save callback ends; meanwhile setLocation ignores
	 * new locations and showControls keeps the buttons hidden.
	 */
	private boolean blocked;
	private LykeButton likeButton;
	private LykeButton dislikeButton;
	private VerticalSlidingLayout buttonsSlider;
	/**
	 * These three states are only read in the first global layout pass of onViewCreated, where
	 * they are reapplied to the new sliders.
	 */
	private VerticalSlidingLayout.State buttonsSliderState;
	private VerticalSlidingLayout placesSlider;
	private VerticalSlidingLayout.State placesSliderState;
	private VerticalSlidingLayout changeLocationButtonSlider;
	private VerticalSlidingLayout.State changeLocationButtonSliderState;
	private ViewGroup root;
	private ViewGroup placesContainer;
	private ViewGroup placesListContainer;
	private ViewGroup questionContainer;
	private ListView placesList;
	private TextView questionTextView;
	private ViewGroup changeLocationButtonContainer;
	private LykeButton changeLocationButton;
	private LatLng latLng;
	private ParseGeoPoint geoPoint;
	private ImageView mapTarget;
	private AnimatorSet mapTargetAnimator;
	private final Interpolator mapTargetInterpolator = new OvershootInterpolator(1.f);
	private ParseRating rating;
	/**
	 * Set by addPlacesToList; the next layout change of placesSlider shows the slider and clears
	 * it.
	 */
	private boolean showPlaces = false;
	private ControlsFragmentListener controlsFragmentListener;
	/**
	 * Static, refilled on each attach from the rating colors for Rating.MAX_RATING and 0; they
	 * tint the places question header.
	 */
	private static int COLOR_LIKE;
	private static int COLOR_DISLIKE;
	/**
	 * Last button pressed: true for like. It picks the header color and becomes the rating's like
	 * value.
	 */
	private boolean like;

	public static interface ControlsFragmentListener
	{
		public void onChangeLocationButtonPressed();
		public void onRatingButtonPressed(LatLng currentLocation);
		public void onRatingSaved(ParseRating rating);
		public void onRatingNotSaved(ParseRating rating);
		public void onPlaceSelected(ParseRating rating, LatLng latLng);
	}

	/**
	 * Fails fast with a clearer message when the host activity does not implement
	 * ControlsFragmentListener.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			controlsFragmentListener = (ControlsFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ControlsFragmentListener");
		}
		COLOR_LIKE = Rating.getRatingColor(Rating.MAX_RATING);
		COLOR_DISLIKE = Rating.getRatingColor(0);
	}

	/**
	 * Reads the slider states from the live views, so it needs onViewCreated to have run; the
	 * other fields are passed as the same object references, not copies.
	 */
	@Override
	public void saveData(ConfigurationChangeHandler configurationChangeHandler)
	{
		RetainedData d = new RetainedData();
		d.like = like;
		d.location = location;
		d.foursquareData = foursquareData;
		d.place = place;
		d.blocked = blocked;
		d.showPlaces = showPlaces;
		d.buttonsSliderState = buttonsSlider.getCurrentState();
		d.placesSliderState = placesSlider.getCurrentState();
		d.changeLocationButtonSliderState = changeLocationButtonSlider.getCurrentState();
		d.rating = rating;
		configurationChangeHandler.saveData(DATA_KEY, d);
	}

	/**
	 * Location goes through setLocation so latLng and geoPoint are rebuilt; this happens before
	 * blocked is restored, so a still-false blocked field lets it through. Slider states are only
	 * stored here and applied later in onViewCreated.
	 */
	@Override
	public void restoreData(ConfigurationChangeHandler configurationChangeHandler)
	{
		RetainedData d = (RetainedData) configurationChangeHandler.getData(DATA_KEY);
		if (d != null)
		{
			like = d.like;
			if (d.location != null)
			{
				setLocation(d.location);
			}
			foursquareData = d.foursquareData;
			place = d.place;
			blocked = d.blocked;
			showPlaces = d.showPlaces;
			buttonsSliderState = d.buttonsSliderState;
			placesSliderState = d.placesSliderState;
			changeLocationButtonSliderState = d.changeLocationButtonSliderState;
			rating = d.rating;
		}
	}

	/**
	 * Each action calls fragment methods and the listener, so the matching executeUICommand calls
	 * depend on these bindings.
	 */
	@Override
	public void initUICommands(ConfigurationChangeHandler configurationChangeHandler)
	{
		// Sets an Action to execute when the COMMAND_CONTROLS_ON_PLACES_LOADED is sent
		configurationChangeHandler.setCommandAction(COMMAND_CONTROLS_ON_PLACES_LOADED, new Runnable()
		{
			@Override
			public void run()
			{
				// Creates and fills the places array with the places obtained in the Foursquare request
				onPlacesLoaded();
			}
		});

		// On success the listener gets the saved rating, then unblock lets setLocation and
		// showControls work again.
		configurationChangeHandler.setCommandAction(COMMAND_CONTROLS_ON_RATING_SAVED, new Runnable()
		{
			@Override
			public void run()
			{
				controlsFragmentListener.onRatingSaved(rating);
				unblock();
			}
		});

		configurationChangeHandler.setCommandAction(COMMAND_CONTROLS_ON_RATING_NOT_SAVED, new Runnable()
		{
			@Override
			public void run()
			{
				// A failed save is not reported as saved: the user is told, and the controls
				// unblock.
				Toast.makeText(getActivity(), "Your rating could not be saved", Toast.LENGTH_LONG).show();
				controlsFragmentListener.onRatingNotSaved(rating);
				unblock();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false; the fragment machinery adds the view to the container.
		return inflater.inflate(R.layout.fragment_controls_old, container, false);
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

	/**
	 * Looks up every control and wires its listeners. Slider gestures are disabled, so the sliders
	 * move only when this class calls show or hide.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		root = (ViewGroup) view.findViewById(R.id.controls_root);
		buttonsSlider = (VerticalSlidingLayout) view.findViewById(R.id.controls_buttons_slider);
		buttonsSlider.setGesturesEnabled(false);
		likeButton = (LykeButton) getView().findViewById(R.id.controls_like_button);
		dislikeButton = (LykeButton) getView().findViewById(R.id.controls_dislike_button);
		placesSlider = (VerticalSlidingLayout) view.findViewById(R.id.controls_places_slider);
		placesSlider.setGesturesEnabled(false);
		placesContainer = (ViewGroup) view.findViewById(R.id.controls_places_container);
		questionTextView = (TextView) view.findViewById(R.id.controls_places_question_text_view);

		questionContainer = (ViewGroup) view.findViewById(R.id.controls_question_container);
		placesListContainer = (ViewGroup) view.findViewById(R.id.controls_places_list_layout_container);
		placesList = (ListView) view.findViewById(R.id.controls_places_list);

		changeLocationButtonSlider = (VerticalSlidingLayout) getView().findViewById(R.id.controls_change_location_slider);
		changeLocationButtonSlider.setGesturesEnabled(false);
		changeLocationButtonContainer = (ViewGroup) getView().findViewById(R.id.controls_change_location_container);
		changeLocationButton = (LykeButton) getView().findViewById(R.id.controls_change_location_button);
		mapTarget = (ImageView) getView().findViewById(R.id.map_target);
		// Both rating buttons record the choice before doButtonClickedActions, because the places
		// header color and the posted rating read like.
		likeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setLike(true);
				doButtonClickedActions();
			}
		});

		dislikeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setLike(false);
				doButtonClickedActions();
			}
		});

		// Hides the button and the map target first, then hands control to the host.
		changeLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				hideChangeLocationButton();
				controlsFragmentListener.onChangeLocationButtonPressed();
			}
		});

		// Shows placesSlider on its first layout after addPlacesToList set the flag. Clearing the
		// flag keeps later layouts from reopening it.
		placesSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
			{
				if (showPlaces)
				{
					placesSlider.show();
					showPlaces = false;
				}
			}
		});

		// One-shot listener, removed on its first call, that runs once root has a height. Every
		// slider gets root's height as its hidden Y. On a fresh start the restored states are
		// null, so all three sliders are hidden.
		ViewTreeObserver vto = root.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				buttonsSlider.setHiddenY(root.getHeight());
				if (buttonsSliderState == VerticalSlidingLayout.State.SHOWING || buttonsSliderState == VerticalSlidingLayout.State.SHOWN)
				{
					buttonsSlider.show();
				}
				else
				{
					buttonsSlider.hide();
				}
				placesSlider.setHiddenY(root.getHeight());
				if (placesSliderState == VerticalSlidingLayout.State.SHOWING || placesSliderState == VerticalSlidingLayout.State.SHOWN)
				{
					// An open places list is rebuilt rather than reshown: once the retained search
					// data arrives, onPlacesLoaded rebuilds the adapter and the layout listener
					// shows the slider.
					AsyncDataUtils.waitForDataReceived(foursquareData, new AsyncDataListener<AsyncData>()
					{
						@Override
						public void onDataReceived(final AsyncData firstRequestData)
						{
							executeUICommand(COMMAND_CONTROLS_ON_PLACES_LOADED);
						}
					});
				}
				else
				{
					placesSlider.hide();
				}
				changeLocationButtonSlider.setHiddenY(root.getHeight());
				if (changeLocationButtonSliderState == VerticalSlidingLayout.State.SHOWING || changeLocationButtonSliderState == VerticalSlidingLayout.State.SHOWN)
				{
					showChangeLocationButton();
				}
				else
				{
					hideChangeLocationButton();
				}
			}
		});
	}

	/**
	 * The change-location button and the map target marker always appear and disappear together.
	 */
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

	private void setLike(final boolean like)
	{
		this.like = like;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Blocks first, so the location cannot change between the search and the latLng passed to the
	 * listener.
	 */
	private void doButtonClickedActions()
	{
		block();
		showPlaces();
		controlsFragmentListener.onRatingButtonPressed(latLng);
	}

	/**
	 * Hides the rating buttons and replaces foursquareData with a new SEARCH request around the
	 * current location, passing 50 as the second argument; it needs setLocation to have been
	 * called first.
	 */
	private void showPlaces()
	{
		buttonsSlider.hide();
		foursquareData = new FoursquareData(Utils.getLatLngFromLocation(location), 50, FoursquareData.Type.SEARCH, new AsyncDataListener<FoursquareData>()
		{
			@Override
			public void onDataReceived(FoursquareData data)
			{
				// Completion is handled through waitForDataReceived below
			}
		});
		AsyncDataUtils.waitForDataReceived(foursquareData, new AsyncDataListener<AsyncData>()
		{
			@Override
			public void onDataReceived(final AsyncData firstRequestData)
			{
				executeUICommand(COMMAND_CONTROLS_ON_PLACES_LOADED);
			}
		});
	}

	/**
	 * The array is one longer than the result list, and the extra last slot holds UNKNOWN_PLACE:
	 * three places give indexes 0 to 2 plus UNKNOWN_PLACE at 3. With no results, the list is
	 * skipped and a rating for the unknown place is posted at once.
	 */
	private void onPlacesLoaded()
	{
		ArrayList<FoursquarePlace> closestPlaces = FoursquareData.getClosestPlaces(foursquareData.getData());
		final Place[] closestPlacesArray = closestPlaces.toArray(new Place[closestPlaces.size() + 1]);
		closestPlacesArray[closestPlacesArray.length - 1] = Place.UNKNOWN_PLACE;
		if (closestPlaces.size() == 0)
		{
			place = Place.UNKNOWN_PLACE;
			post();
			placesSlider.hide();
		}
		else
		{
			addPlacesToList(closestPlacesArray);
		}
	}

	/**
	 * The header is tinted with COLOR_LIKE or COLOR_DISLIKE to match the pressed button. Setting
	 * showPlaces defers showing the slider to the layout listener.
	 */
	private void addPlacesToList(final Place[] places)
	{
		if (like)
		{
			questionContainer.setBackgroundColor(COLOR_LIKE);
		}
		else
		{
			questionContainer.setBackgroundColor(COLOR_DISLIKE);
		}
		PlacesArrayAdapter placesArrayAdapter = new PlacesArrayAdapter(getActivity(), places);
		placesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Position indexes the same array given to the adapter, so the last row selects
				// UNKNOWN_PLACE. One pick per list: a second tap posts nothing.
				placesList.setOnItemClickListener(null);
				place = places[position];
				post();
				placesSlider.hide();
			}
		});
		placesList.setAdapter(placesArrayAdapter);
		showPlaces = true;
	}

	/**
	 * Builds and saves a rating from place, like, location and latLng. An unknown place is stored
	 * at the user's position; a chosen place at its own location. Accuracy and user are set only
	 * when present. The user's latLng is always kept as the original location.
	 */
	private void post()
	{
		ParseUser user = ParseUser.getCurrentUser();
		rating = new ParseRating();
		if (place == Place.UNKNOWN_PLACE)
		{
			rating.setLocation(Utils.getParseGeoPointFromLatLng(latLng));
		}
		else
		{
			rating.setLocation(Utils.getParseGeoPointFromLatLng(place.getLocation()));
		}
		if (location.hasAccuracy())
		{
			rating.setAccuracy(location.getAccuracy());
		}
		rating.setLike(like);
		if (user != null)
		{
			rating.setUser(user);
		}
		rating.setSource(1);
		rating.setPlaceSource(place.getSource());
		rating.setPlaceExternalId(place.getId());
		rating.setPlaceName(place.getName());
		rating.setPlaceCategory(place.getCategory().getName());
		rating.setPlaceCategoryId(place.getCategory().getId());
		rating.setPlaceLocation(ParseRatingData.getStringFromLatLng(place.getLocation()));
		rating.setOriginalLocation(ParseRatingData.getStringFromLatLng(latLng));
		// The listener is told about the rating before the background save starts, not after it
		// ends; then onRatingSaved or, when the save fails, onRatingNotSaved.
		controlsFragmentListener.onPlaceSelected(rating, latLng);
		rating.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException e)
			{
				// A null exception means success. Either way the result goes back through a UI
				// command rather than straight to the views.
				executeUICommand(e == null ? COMMAND_CONTROLS_ON_RATING_SAVED : COMMAND_CONTROLS_ON_RATING_NOT_SAVED);
			}
		});
	}

	/**
	 * Reshows the rating buttons only when both sliders are fully HIDDEN and no rating is pending.
	 * Hiding states do not count. The old places adapter is cleared so stale rows do not linger.
	 */
	public void showControls()
	{
		if (placesSlider.getCurrentState() == VerticalSlidingLayout.State.HIDDEN &&
				buttonsSlider.getCurrentState() == VerticalSlidingLayout.State.HIDDEN &&
				!blocked)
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
		playMapTargetAnimation(1f, 1f);
	}

	private void hideMapTarget()
	{
		playMapTargetAnimation(0, 0);
	}

	/**
	 * Cancels any running set so two animations never drive the target at once. Each
	 * ObjectAnimator starts from the property's current value, so hiding halfway through a show
	 * shrinks from the current size. Scale and alpha move together over 500 ms with a slight
	 * overshoot.
	 */
	private void playMapTargetAnimation(float alpha, float scale)
	{
		if (mapTargetAnimator != null && mapTargetAnimator.isRunning())
		{
			mapTargetAnimator.cancel();
		}
		final Animator mapTargetScaleX = ObjectAnimator.ofFloat(mapTarget, "scaleX", scale);
		final Animator mapTargetScaleY = ObjectAnimator.ofFloat(mapTarget, "scaleY", scale);
		final Animator mapTargetAlpha = ObjectAnimator.ofFloat(mapTarget, "alpha", alpha);
		ArrayList<Animator> values = new ArrayList<>();
		values.add(mapTargetScaleX);
		values.add(mapTargetScaleY);
		values.add(mapTargetAlpha);
		mapTargetAnimator = new AnimatorSet();
		mapTargetAnimator.playTogether(values);
		mapTargetAnimator.setDuration(500);
		mapTargetAnimator.setInterpolator(mapTargetInterpolator);
		mapTargetAnimator.start();
	}

	private void clearPlacesList()
	{
		placesList.setAdapter(null);
	}

	/**
	 * Ignored while blocked, so the search and the rating keep the position from the moment of the
	 * press. latLng and geoPoint are derived from each accepted location.
	 */
	public void setLocation(final Location location)
	{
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

	/**
	 * Lets the host know whether a rating is still pending.
	 */
	public boolean isBlocked()
	{
		return blocked;
	}

	/**
	 * Snapshot handed to the ConfigurationChangeHandler; it keeps object references, so the same
	 * search data and rating objects carry over to the recreated fragment.
	 */
	private static class RetainedData
	{
		private boolean like;
		private Location location;
		private FoursquareData foursquareData;
		private Place place;
		private boolean blocked;
		private boolean showPlaces;
		private VerticalSlidingLayout.State buttonsSliderState;
		private VerticalSlidingLayout.State placesSliderState;
		private VerticalSlidingLayout.State changeLocationButtonSliderState;
		private ParseRating rating;
	}
}
