/*
 * Draws two separate layers of cluster markers, area and place, and fades them in and out on a
 * Google map. Each cluster-change call gives the new set to that layer's ViewModifier, which keeps
 * only the newest pending set and runs it as a RenderTask on a new thread. Unless the set equals
 * the one last drawn for that layer, the RenderTask queues fade-outs of the layer's old markers,
 * waits, queues creation of new markers, waits again, and then publishes the new markers and
 * clusters. Map and animator calls go through a MarkerModifier on the main looper, which works
 * through its queues ten tasks per message. The markerToCluster and clusterToMarker maps are
 * shared by render threads, the main looper and the public lookups.
 */
package com.selnerix.lyke.map.clustering;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selnerix.lyke.data.area_data.AreaData;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The default view for a ClusterManager. Cluster markers are faded in and out.
 */
public class DefaultClusterRenderer implements ClusterRenderer {

  private final GoogleMap map;
  private final ClusterManager clusterManager;

  /**
   * One modifier per layer, so an area update never replaces or delays a pending place update, and
   * the reverse.
   */
  private final ViewModifier areaViewModifier = new ViewModifier();
  private final ViewModifier placeViewModifier = new ViewModifier();
  private ClusterManager.OnClusterClickListener clickListener;
  private ClusterManager.OnClusterInfoWindowClickListener infoWindowClickListener;
  /**
   * Markers currently drawn for the area layer; a render thread reads it to choose what to fade
   * out, then swaps in a new set once creation finishes.
   */
  private Set<Marker> areaMarkers = Collections
      .newSetFromMap(new ConcurrentHashMap<Marker, Boolean>());
  private Set<Marker> placeMarkers = Collections
      .newSetFromMap(new ConcurrentHashMap<Marker, Boolean>());
  /**
   * Kept in step with clusterToMarker: marker creation and removal update both maps together.
   * Also read from the background render threads, hence concurrent.
   */
  private Map<Marker, LykeCluster> markerToCluster = new ConcurrentHashMap<>();
  /**
   * Written on the main looper by marker creation, removal and the end of fade-outs; read by
   * getMarker.
   */
  private Map<LykeCluster, Marker> clusterToMarker = new HashMap<>();
  /**
   * Last set drawn for each layer; null until the first render, so the first equality check in
   * RenderTask fails.
   */
  private Set<LykeCluster> areaClusters;
  private Set<LykeCluster> placeClusters;

  public DefaultClusterRenderer(Context context, GoogleMap map,
      ClusterManager clusterManager) {
    this.map = map;
    this.clusterManager = clusterManager;
  }

  /**
   * Fills only markerToCluster, so getMarker will not find the cluster for this marker.
   */
  public void addMarkerToCluster(Marker marker, LykeCluster cluster) {
    markerToCluster.put(marker, cluster);
  }

  @Override
  public void onAreasClustersChanged(Set<LykeCluster> areaClusters) {
    // Replaces any area render that is still pending and not yet started.
    areaViewModifier.queue(areaClusters, Cluster.Type.AREA);
  }

  @Override
  public void onPlacesClustersChanged(Set<LykeCluster> placeClusters) {
    placeViewModifier.queue(placeClusters, Cluster.Type.PLACE);
  }

  @Override
  public void onDataChanged(AreaData areaData) {

  }

  @Override
  public void setOnClusterClickListener(
      ClusterManager.OnClusterClickListener listener) {
    clickListener = listener;
  }

  @Override
  public void setOnClusterInfoWindowClickListener(
      ClusterManager.OnClusterInfoWindowClickListener listener) {
    infoWindowClickListener = listener;
  }

  @Override
  public void onAdd() {
    clusterManager.getClusterMarkerCollection()
        .setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
          @Override
          public boolean onMarkerClick(Marker marker) {
            LykeCluster lykeCluster = markerToCluster.get(marker);
            // Returns true only when a listener is set, the marker belongs to a known cluster and
            // the listener consumes the click; otherwise the event is left unconsumed.
            return clickListener != null && lykeCluster != null &&
                clickListener.onClusterClick(lykeCluster);
          }
        });

    clusterManager.getClusterMarkerCollection()
        .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
          @Override
          public void onInfoWindowClick(Marker marker) {
            if (infoWindowClickListener != null) {
              // A marker missing from markerToCluster is passed on as a null cluster.
              infoWindowClickListener.onClusterInfoWindowClick(markerToCluster.get(marker));
            }
          }
        });
  }

  @Override
  public void onRemove() {
    clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
    clusterManager.getClusterMarkerCollection().setOnInfoWindowClickListener(null);
  }

  public void onClusterRemoved(LykeCluster cluster) {
    // Takes the cluster's ground overlay off the map and forgets it; a cluster without one is left
    // unchanged.
    if (cluster.getGroundOverlay() != null) {
      cluster.getGroundOverlay().remove();
      cluster.setGroundOverlay(null);
    }
  }


  /**
   * Called before the marker for a Cluster is added to the map. The default implementation does
   * nothing.
   */
  protected void onBeforeClusterRendered(LykeCluster lykeCluster) {

  }

  /**
   * Called after the marker for a Cluster has been added to the map.
   */
  protected void onClusterRendered(LykeCluster lykeCluster, Marker marker) {
  }

  /**
   * Runs on the ViewModifier's thread after each render task finishes, including one skipped
   * because its set was unchanged.
   */
  protected void onClustersRendered() {

  }

  /**
   * Get the marker from a LykeCluster
   *
   * @param lykeCluster LykeCluster which you want its marker
   * @return the marker from a LykeCluster
   */
  public Marker getMarker(LykeCluster lykeCluster) {
    // Null for a cluster that has no marker drawn.
    return clusterToMarker.get(lykeCluster);
  }

  /**
   * Get the LykeCluster from a marker
   *
   * @param marker which you want its LykeCluster
   * @return the LykeCluster from a marker
   */
  public Cluster getCluster(Marker marker) {
    return markerToCluster.get(marker);
  }

  /**
   * Adds the marker for a Cluster to the map and queues its fade-in.
   */
  private class CreateMarkerTask {

    private final LykeCluster cluster;
    private final Set<Marker> newMarkers;

    public CreateMarkerTask(LykeCluster c, Set<Marker> markersAdded) {
      this.cluster = c;
      this.newMarkers = markersAdded;
    }

    /**
     * Both maps are filled before onClusterRendered, so hooks can already look up the marker. The
     * fade-in is only queued, and performNextTask runs it after all pending creations.
     */
    private void perform(MarkerModifier markerModifier) {
      onBeforeClusterRendered(cluster);
      MarkerOptions markerOptions = cluster.getMarkerOptions();
      // This changes the cluster's own MarkerOptions, so the stored options keep alpha 0. The
      // marker is therefore added invisible and then faded to 1.
      markerOptions.alpha(0);
      Marker marker = clusterManager.getClusterMarkerCollection().addMarker
          (markerOptions);
      cluster.setMarker(marker);
      markerToCluster.put(marker, cluster);
      clusterToMarker.put(cluster, marker);
      onClusterRendered(cluster, marker);
      newMarkers.add(marker);
      markerModifier.animateOnAdd(cluster, 0f, 1f);
    }
  }

  /**
   * Runs queued marker creations, removals and animations in batches on the main thread.
   */
  private class MarkerModifier extends Handler implements MessageQueue.IdleHandler {

    /**
     * Single message code; duplicate pokes collapse because handleMessage removes pending ones.
     */
    private static final int BLANK = 0;

    /**
     * Guards the four task queues; busyCondition is signalled once all of them are empty.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition busyCondition = lock.newCondition();
    private Queue<CreateMarkerTask> createMarkerTasks = new LinkedList<>();
    private Queue<Marker> removeMarkerTasks = new LinkedList<>();
    private Queue<AnimationTask> addAnimationTasks = new LinkedList<>();
    private Queue<AnimationTask> removeAnimationTasks = new LinkedList<>();
    private boolean listenerAdded;

    private MarkerModifier() {
      // Bound to the main looper, so every marker and animator call made by the tasks happens on
      // the main thread.
      super(Looper.getMainLooper());
    }

    public void add(CreateMarkerTask c) {
      lock.lock();
      // The task is enqueued while the lock is held, and handleMessage takes the same lock. The
      // message therefore never finds the queue without this task.
      sendEmptyMessage(BLANK);
      createMarkerTasks.add(c);
      lock.unlock();
    }

    public void remove(Marker m) {
      lock.lock();
      sendEmptyMessage(BLANK);
      removeMarkerTasks.add(m);
      lock.unlock();
    }

    /**
     * Sends no message: it is called from CreateMarkerTask.perform inside handleMessage. The lock
     * is reentrant, and the running batch or its follow-up message picks the task up.
     */
    public void animateOnAdd(LykeCluster cluster, float from, float to) {
      lock.lock();
      addAnimationTasks.add(new AnimationTask(cluster, from, to));
      lock.unlock();
    }

    public void animateThenRemove(LykeCluster cluster) {
      lock.lock();
      // A null cluster, meaning a marker with no entry in markerToCluster, is skipped. The fade
      // starts from the cluster's stored alpha.
      if (cluster != null) {
        float alpha = cluster.getAlpha();
        AnimationTask animationTask = new AnimationTask(cluster, alpha, 0f);
        animationTask.removeOnAnimationComplete(clusterManager.getMarkerManager());
        removeAnimationTasks.add(animationTask);
      }
      lock.unlock();
    }

    /**
     * Block until all queued tasks have been performed.
     */
    public void waitUntilFree() {
      // Rechecks isBusy under the lock before awaiting, so a signal sent between the outer check
      // and await is not missed. Called from the render thread; called on the main looper's thread
      // it would wait for work only that thread can do.
      while (isBusy()) {
        sendEmptyMessage(BLANK);
        lock.lock();
        try {
          if (isBusy()) {
            try {
              busyCondition.await();
            } catch (InterruptedException e) {
              throw new RuntimeException(e);
            }
          }
        } finally {
          lock.unlock();
        }
      }
    }

    @Override
    public void handleMessage(Message msg) {
      // The idle handler is registered once per busy period.
      if (!listenerAdded) {
        Looper.myQueue().addIdleHandler(this);
        listenerAdded = true;
      }
      // Drops extra pokes already queued, leaving this call to drain the work.
      removeMessages(BLANK);

      lock.lock();
      try {

        // Perform up to 10 tasks at once.
        for (int i = 0; i < 10; i++) {
          performNextTask();
        }

        if (!isBusy()) {
          listenerAdded = false;
          Looper.myQueue().removeIdleHandler(this);
          // Signal any other threads that are waiting.
          busyCondition.signalAll();
        } else {
          // Sometimes the idle queue may not be called - schedule up some work regardless
          // of whether the UiThread becomes blocked.
          sendEmptyMessageDelayed(BLANK, 10);
        }
      } finally {
        lock.unlock();
      }
    }

    @Override
    public boolean queueIdle() {
      // When the UI is not blocked, process more tasks.
      sendEmptyMessage(BLANK);
      // Returning true keeps the idle handler registered until handleMessage removes it on empty
      // queues.
      return true;
    }

    private void performNextTask() {
      // One task per call, in priority order: creations, removals, fade-outs, fade-ins. It does
      // nothing when all are empty.
      if (!createMarkerTasks.isEmpty()) {
        createMarkerTasks.poll().perform(this);
      } else if (!removeMarkerTasks.isEmpty()) {
        removeMarker(removeMarkerTasks.poll());
      } else if (!removeAnimationTasks.isEmpty()) {
        removeAnimationTasks.poll().perform();
      } else if (!addAnimationTasks.isEmpty()) {
        addAnimationTasks.poll().perform();
      }
    }

    /**
     * Drops the marker from both maps, removes its cluster's overlay and removes it from the
     * marker manager at once, with no fade.
     */
    private void removeMarker(Marker m) {
      LykeCluster cluster = markerToCluster.get(m);
      onClusterRemoved(cluster);
      clusterToMarker.remove(cluster);
      markerToCluster.remove(m);
      clusterManager.getMarkerManager().remove(m);
    }

    public boolean isBusy() {
      try {
        // Safe to call while already holding the lock, since it is reentrant.
        lock.lock();
        return !(createMarkerTasks.isEmpty() && removeMarkerTasks.isEmpty() &&
            removeAnimationTasks.isEmpty() && addAnimationTasks.isEmpty());
      } finally {
        lock.unlock();
      }
    }
  }

  /**
   * Fades a cluster's marker from one alpha to another, optionally removing it afterwards.
   */
  private class AnimationTask extends AnimatorListenerAdapter implements
      ValueAnimator.AnimatorUpdateListener {

    private final LykeCluster cluster;
    private final Marker marker;
    /**
     * Marker and overlay are captured when the task is built, so the task acts on those objects
     * even if the cluster is drawn again later.
     */
    private final GroundOverlay groundOverlay;
    private final float alphaFrom;
    private final float alphaTo;
    private boolean mRemoveOnComplete;
    private MarkerManager mMarkerManager;

    private AnimationTask(LykeCluster cluster, float alphaFrom, float alphaTo) {
      this.cluster = cluster;
      this.marker = cluster.getMarker();
      this.groundOverlay = cluster.getGroundOverlay();
      this.alphaFrom = alphaFrom;
      this.alphaTo = alphaTo;
    }

    public void perform() {
      // A task counts as done when its animator starts. A fade-out can therefore end 500 ms after
      // its RenderTask has moved on to creating markers.
      ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
      valueAnimator.addUpdateListener(this);
      valueAnimator.addListener(this);
      valueAnimator.setDuration(500);
      valueAnimator.start();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // Sets the exact target, in case the last update frame fell short of fraction 1.
      marker.setAlpha(alphaTo);
      if (mRemoveOnComplete) {
        // Removes the marker and overlay captured when the fade started. A cluster drawn again
        // meanwhile keeps its new ones.
        if (groundOverlay != null) {
          groundOverlay.remove();
        }
        // Identity checks keep the new overlay and marker entry of a cluster drawn again during
        // the fade.
        if (cluster.getGroundOverlay() == groundOverlay) {
          cluster.setGroundOverlay(null);
        }
        if (clusterToMarker.get(cluster) == marker) {
          clusterToMarker.remove(cluster);
        }
        markerToCluster.remove(marker);
        mMarkerManager.remove(marker);
      }
    }

    /**
     * Must be called before perform; it sets the manager and the flag together.
     */
    public void removeOnAnimationComplete(MarkerManager markerManager) {
      mMarkerManager = markerManager;
      mRemoveOnComplete = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
      float fraction = valueAnimator.getAnimatedFraction();
      // Linear interpolation; for example, from 0.8 to 0 at fraction 0.25 gives 0.8 + (-0.8 ×
      // 0.25) = 0.6.
      float newAlpha = alphaFrom + (alphaTo - alphaFrom) * fraction;
      marker.setAlpha(newAlpha);
    }
  }

  private class RenderTask implements Runnable {

    final Set<LykeCluster> clusters;
    private Runnable callback;
    private Cluster.Type clustersType;

    private RenderTask(Set<LykeCluster> clusters, Cluster.Type clustersType) {
      this.clusters = clusters;
      this.clustersType = clustersType;
    }

    /**
     * A callback to be run when all work has been completed.
     */
    public void setCallback(Runnable callback) {
      this.callback = callback;
    }

    @Override
    public void run() {
      // Set.equals compares elements, so a new set with the same clusters is also skipped. The
      // callback still runs so the ViewModifier clears its in-progress flag.
      if (clusters.equals(DefaultClusterRenderer.this.areaClusters) &&
          clustersType == Cluster.Type.AREA) {
        callback.run();
      } else if (clusters.equals(DefaultClusterRenderer.this.placeClusters) &&
          clustersType == Cluster.Type.PLACE) {
        callback.run();
      } else {
        // A fresh modifier per render, so its queues and waits cover only this render's work.
        final MarkerModifier markerModifier = new MarkerModifier();
        Set<Marker> markersToRemove;
        if (clustersType == Cluster.Type.AREA) {
          markersToRemove = areaMarkers;
        } else {
          markersToRemove = placeMarkers;
        }
        // Every marker of this layer is queued for a fade-out; markers with no cluster entry yield
        // null and are skipped.
        for (Marker marker : markersToRemove) {
          LykeCluster lykeCluster = markerToCluster.get(marker);
          markerModifier.animateThenRemove(lykeCluster);
        }
        markerModifier.waitUntilFree();

        final Set<Marker> newMarkers = Collections
            .newSetFromMap(new ConcurrentHashMap<Marker, Boolean>());
        for (final LykeCluster c : clusters) {
          markerModifier.add(new CreateMarkerTask(c, newMarkers));
        }

        // All markers are created, and their fade-ins started, before the layer state below is
        // replaced.
        markerModifier.waitUntilFree();

        if (clustersType == Cluster.Type.AREA) {
          areaMarkers = newMarkers;
          areaClusters = clusters;
        } else {
          placeMarkers = newMarkers;
          placeClusters = clusters;
        }
        // Posts TASK_FINISHED to the ViewModifier.
        callback.run();
      }
    }
  }

  /**
   * Handler bound to the Looper of the thread that constructs the renderer, since it uses the
   * no-argument Handler constructor.
   */
  private class ViewModifier extends Handler {

    private static final int RUN_TASK = 0;
    private static final int TASK_FINISHED = 1;

    /**
     * Only one render per layer runs at a time; later requests wait in nextClusters.
     */
    private boolean viewModificationInProgress = false;
    private RenderTask nextClusters = null;

    @Override
    public void handleMessage(Message msg) {
      // Runs the hook and clears the flag, then starts any set queued during this render.
      if (msg.what == TASK_FINISHED) {
        onClustersRendered();
        viewModificationInProgress = false;
        if (nextClusters != null) {
          // Run the task that was queued up.
          sendEmptyMessage(RUN_TASK);
        }
        return;
      }
      removeMessages(RUN_TASK);

      // Returns when a render is still running, since TASK_FINISHED will start the pending one, or
      // when nothing is pending.
      if (viewModificationInProgress ||
          nextClusters == null) {
        // Nothing to do.
        return;
      }

      RenderTask renderTask;
      // Same monitor as queue, so a set queued by another thread is either taken here or left for
      // the next run, never lost.
      synchronized (DefaultClusterRenderer.ViewModifier.this) {
        renderTask = nextClusters;
        nextClusters = null;
        viewModificationInProgress = true;
      }

      renderTask.setCallback(new Runnable() {
        @Override
        public void run() {
          sendEmptyMessage(TASK_FINISHED);
        }
      });
      // Each render gets its own thread, so the waits in RenderTask do not block this handler's
      // looper.
      new Thread(renderTask).start();
    }

    public void queue(Set<LykeCluster> clusters, Cluster.Type clustersType) {
      // Latest wins; for example, three queue calls during one render leave only the third to run
      // after it.
      synchronized (this) {
        // Overwrite any pending cluster tasks - we don't care about intermediate states.
        nextClusters = new RenderTask(clusters, clustersType);
      }
      sendEmptyMessage(RUN_TASK);
    }
  }
}
