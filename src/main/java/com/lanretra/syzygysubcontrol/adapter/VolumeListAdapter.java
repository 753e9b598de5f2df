/*
 * Adapter for a volume list whose first row is a master slider with an expand arrow, and whose
 * other rows each show one DeviceEntity with its own slider and a link toggle. Moving the master
 * shifts every linked entity by the same amount, while moving a linked slider or toggling a link
 * pulls the master to the highest linked value. Committed values reach the ItemListener through
 * onItemSelected with the progress and the entity id. sliderByVolume records the slider bound to
 * each entity and is emptied by notifyDataSetChanged; savedProgress holds volumes for linked
 * entities that have no bound slider. The arrow resizes the parent container and animates it
 * between a 56 dp bar and a height that fits all rows.
 */
package com.lanretra.syzygysubcontrol.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.custom.DiscreteThrottledSlider;
import com.lanretra.syzygysubcontrol.custom.ScrollDisabledListView;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolumeListAdapter extends BaseAdapter {
    private List<DeviceEntity> volumes;
    private Context context;
    /**
     * Whether the container shows all rows. Only the arrow toggles it, and it also decides whether
     * the list may scroll.
     */
    private boolean expanded = false;
    /**
     * Usable height in pixels. The constructor takes 81 dp off the given value, while setMaxHeight
     * stores its value as is.
     */
    private float maxHeight;
    /**
     * Set by an arrow click so that the next bind of the master row rotates the arrow, then
     * cleared.
     */
    private boolean rotatePending = false;
    /**
     * The ListView's parent, first known after an arrow click; animateExpansion relies on this
     * because it acts only when expanded is true, and only a click sets that.
     */
    private RelativeLayout listContainer;
    /**
     * The slider last bound for each entity. An entity with no entry has no bound row, and the
     * master then moves it through savedProgress instead.
     */
    Map<DeviceEntity, DiscreteThrottledSlider> sliderByVolume = new HashMap<>();
    /**
     * Holds at most the most recently bound master slider, which is read as element 0.
     */
    List<DiscreteThrottledSlider> masterSliders = new ArrayList<>();
    ItemListener listener;
    /**
     * Volume snapshot taken in notifyDataSetChanged, then advanced by master commits for linked
     * entities that have no slider.
     */
    Map<DeviceEntity, Integer> savedProgress = new HashMap<>();
    /**
     * Kept so a click can be ignored while either animation runs, and so a new expansion can
     * cancel the one before it.
     */
    private Animator expandAnimator;
    private Animator collapseAnimator;

    public VolumeListAdapter(List<DeviceEntity> volumes, Context context, float maxHeight, ItemListener listener) {
        this.volumes = volumes;
        this.context = context;
        // 56 dp and 25 dp are taken off the given height; at density 2.0, 1000 px becomes 1000 -
        // 112 - 50 = 838 px.
        this.maxHeight = maxHeight - dpToPx(56) - dpToPx(25);
        this.listener = listener;
    }

    public float dpToPx(int dp){
        // Multiplies by the display density, so 56 dp is 112 px at density 2.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void animateExpansion(){
        if(expanded) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();

            // 76 dp per entity plus 56 dp for the master row. Three entities give 284 dp, which is
            // 568 px at density 2.0 and is kept unless it exceeds maxHeight.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76 * volumes.size() + 56, this.context.getResources().getDisplayMetrics());
            layoutParams.height = (int) (px > maxHeight ? maxHeight : px);
            listContainer.setLayoutParams(layoutParams);

            // The 0 to 1 values are placeholders: setupStartValues and setupEndValues replace them
            // with the container's real bounds, read before and after the new height is laid out.
            PropertyValuesHolder pvhLeft =
                    PropertyValuesHolder.ofInt("left", 0, 1);
            PropertyValuesHolder pvhTop =
                    PropertyValuesHolder.ofInt("top", 0, 1);
            PropertyValuesHolder pvhRight =
                    PropertyValuesHolder.ofInt("right", 0, 1);
            PropertyValuesHolder pvhBottom =
                    PropertyValuesHolder.ofInt("bottom", 0, 1);

            if (expandAnimator != null) {
                expandAnimator.cancel();
            }
            expandAnimator = ObjectAnimator.ofPropertyValuesHolder(listContainer, pvhLeft,
                    pvhTop, pvhRight, pvhBottom);

            // Captures the current bounds before the new height takes effect in layout.
            expandAnimator.setupStartValues();
            listContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so that it runs only once. Returning false
                    // cancels this draw, so the new bounds are not shown before the animation
                    // starts.
                    listContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    expandAnimator.setupEndValues();
                    expandAnimator.setInterpolator(new DecelerateInterpolator());
                    expandAnimator.start();
                    return false;
                }
            });
        }
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // No row is selectable or clickable as a list item; the sliders and buttons inside the
        // rows still handle their own touches.
        return false;
    }

    @Override
    public int getCount() {
        // With no entities the master row is hidden as well. Otherwise one extra row comes first,
        // so 3 entities give 4 rows.
        return volumes.isEmpty() ? 0 : volumes.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no entity, and row n maps to volumes.get(n - 1).
        return position == 0 ? null : volumes.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (type) {
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.volumes_master, parent, false);
                }
                DiscreteThrottledSlider masterSlider = convertView.findViewById(R.id.seekbar1);
                ImageButton arrowButton = convertView.findViewById(R.id.ic_arrow);

                //keep only the current master slider in the master slider list (convenience)
                if(masterSliders.size() != 0){
                    masterSliders.clear();
                }
                masterSliders.add(masterSlider);

                masterSlider.setOnThrottledSeekBarChangeListener(new DiscreteThrottledSlider.DiscreteSliderListener() {
                    // State for this listener: startProgress follows the master during a drag, and
                    // lastProgress marks the value at the previous commit.
                    int startProgress;
                    int lastProgress;
                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        // Applies any master change that onSeeking has not yet passed on, and only
                        // while expanded, when linked rows have sliders.
                        for( DeviceEntity volume : volumes){
                            if(volume.isLinked() && expanded && sliderByVolume.get(volume) != null) {

                                sliderByVolume.get(volume).setProgress(sliderByVolume.get(volume).getProgress() + (seekBar.getProgress() - startProgress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                        Log.d("VolumesListAdapter", "onStartTrackingTouch: " + seekBar.getProgress());
                        // Both baselines are reset at the start of each drag.
                        startProgress = seekBar.getProgress();
                        lastProgress = seekBar.getProgress();
                    }

                    @Override
                    public void onProgressCommitted(int progress) {
                        // Linked entities with a bound slider report the slider's own value, which
                        // onSeeking has already shifted; the others are shifted from savedProgress
                        // below.
                        for( DeviceEntity volume : volumes){
                            if(volume.isLinked() && sliderByVolume.get(volume)!=null) {
                                listener.onItemSelected(sliderByVolume.get(volume).getProgress(), volume.getId());
                            }else if (volume.isLinked() && sliderByVolume.get(volume)==null){
                                // volumes without a visible slider are shifted by the master's change, clamped to 0..100
                                if(savedProgress.get(volume) + (progress - lastProgress) < 0) {
                                    // Example: saved 10, lastProgress 40 and progress 25 give 10 -
                                    // 15 = -5, so 0 is sent and stored.
                                    listener.onItemSelected(0, volume.getId());
                                    savedProgress.put(volume, 0);
                                }else if(savedProgress.get(volume) + (progress - lastProgress) >= 100){
                                    // Example: saved 90, lastProgress 40 and progress 55 give 105,
                                    // so 100 is sent and stored; a sum of exactly 100 also lands
                                    // here with the same result.
                                    listener.onItemSelected(100, volume.getId());
                                    savedProgress.put(volume, 100);
                                }else{
                                    // Values inside the range are sent as they are and become the
                                    // new saved volume.
                                    listener.onItemSelected(savedProgress.get(volume) + (progress - lastProgress), volume.getId());
                                    savedProgress.put(volume, savedProgress.get(volume) + (progress - lastProgress));
                                }

                            }
                        }
                        // The next commit measures its change from this value, so each commit
                        // shifts unbound entities only by the movement since the commit before.
                        lastProgress = progress;
                    }

                    @Override
                    public void onSeeking(SeekParams seekParams) {
                        super.onSeeking(seekParams);
                        if(seekParams.fromUser){
                            // move the linked sliders by the master's change since the last update
                            for(DeviceEntity volume : volumes){
                                if (volume.isLinked() && sliderByVolume.get(volume)!=null) {
                                    sliderByVolume.get(volume).setProgress(sliderByVolume.get(volume).getProgress() + (seekParams.progress - startProgress));
                                }
                            }
                            // Example: startProgress 30 and progress 35 shift each slider by +5. A
                            // following 38 then shifts by +3, not +8.
                            startProgress = seekParams.progress;
                        }
                    }
                });

                arrowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once both animators exist, a click during either run is ignored, which
                        // keeps the height and the arrow state in step.
                        if (collapseAnimator != null && expandAnimator!= null && ( collapseAnimator.isRunning() || expandAnimator.isRunning()) ){
                            return;
                        }
                        rotatePending = true;

                        // The container is taken as the ListView's parent on every click.
                        listContainer = (RelativeLayout) parent.getParent();

                        // The new state also decides whether the list scrolls: only the expanded
                        // list may.
                        expanded = !expanded;

                        ((ScrollDisabledListView) parent).setScrollable(expanded);

                        if(expanded) {
                            animateExpansion();
                            // Rebinding after the height change empties sliderByVolume, reseeds
                            // savedProgress, and lets the master row's bind rotate the arrow.
                            notifyDataSetChanged();
                        }else{
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();

                            // The collapsed height is just the 56 dp master row, for example 112
                            // px at density 2.0.
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
                            layoutParams.height = (int) px;
                            listContainer.setLayoutParams(layoutParams);

                            PropertyValuesHolder pvhLeft =
                                    PropertyValuesHolder.ofInt("left", 0, 1);
                            PropertyValuesHolder pvhTop =
                                    PropertyValuesHolder.ofInt("top", 0, 1);
                            PropertyValuesHolder pvhRight =
                                    PropertyValuesHolder.ofInt("right", 0, 1);
                            PropertyValuesHolder pvhBottom =
                                    PropertyValuesHolder.ofInt("bottom", 0, 1);

                            // Built the same way as in animateExpansion, with the bounds captured
                            // before and after the relayout.
                            collapseAnimator = ObjectAnimator.ofPropertyValuesHolder(listContainer, pvhLeft,
                                    pvhTop, pvhRight, pvhBottom);

                            collapseAnimator.setupStartValues();
                            listContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    listContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                                    collapseAnimator.setupEndValues();

                                    collapseAnimator.setInterpolator(new DecelerateInterpolator());
                                    collapseAnimator.start();
                                    return false;
                                }
                            });
                        }
                    }
                });
                // Expanding animates the arrow to 180 degrees and fixes it there at the end.
                // Collapsing snaps it to 180 first, so the turn back to 0 starts from the expanded
                // angle.
                if(rotatePending) {
                    if (expanded)
                        arrowButton.animate().rotation(180F).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                arrowButton.setRotation(180F);
                            }
                        });

                    else {
                        arrowButton.setRotation(180F);
                        arrowButton.animate().rotation(0F);
                    }
                    rotatePending = false;
                }
                Log.d("VolumesListAdapter", "" + masterSlider.isPressed());
                // While the master is idle it follows the highest stored volume among linked
                // entities; for example, linked volumes 20 and 65 set it to 65, and with none
                // linked it keeps its value. While it is pressed, linked volumes above it are
                // lowered to its value instead.
                if(!masterSlider.isPressed()) {
                    boolean found = false;
                    int max = 0;
                    for(DeviceEntity volume : volumes){
                        if (volume.isLinked()) {
                            found = true;
                            max = Math.max(max, volume.getVolume());
                        }
                    }

                    if (found)
                        masterSliders.get(0).setProgress(max);
                }else{
                    for(DeviceEntity volume : volumes){
                        if (volume.isLinked() && volume.getVolume() > masterSlider.getProgress()){
                            volume.setVolume(masterSlider.getProgress());
                        }
                    }
                }
                break;
            case 1:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.volumes_individual, parent, false);
                }
                final DeviceEntity entity = (DeviceEntity) getItem(position);
                TextView name = convertView.findViewById(R.id.sub_name);

                name.setText(entity.getName());

                DiscreteThrottledSlider seekBar = convertView.findViewById(R.id.seekbar2);
                Log.d("VolumesListAdapter", "Setting slider for: " + entity.getName() + " to: " + entity.getVolume());
                // Each bind resets the slider to the stored volume, so the values on screen come
                // from the entities.
                seekBar.setProgress(entity.getVolume());
                seekBar.setOnThrottledSeekBarChangeListener(new DiscreteThrottledSlider.DiscreteSliderListener() {
                    @Override
                    public void onProgressPreview(int progress) {

                    }

                    @Override
                    public void onSeeking(SeekParams seekParams) {
                        super.onSeeking(seekParams);
                        // Only a user drag resyncs the master to the highest linked slider that
                        // has a row bound.
                        if(!seekParams.fromUser){
                            return;
                        }
                        int max = 0;
                        boolean found = false;
                        for(DeviceEntity volume : volumes){

                            if (volume.isLinked() && sliderByVolume.get(volume)!=null) {
                                found = true;
                                max = Math.max(max, sliderByVolume.get(volume).getProgress());
                            }
                        }

                        if (found)
                            masterSliders.get(0).setProgress(max);
                    }

                    @Override
                    public void onProgressCommitted(int progress) {
                        // Each row reports its own value on commit, whether it is linked or not.
                        listener.onItemSelected(progress, entity.getId());
                    }
                });


                ImageButton speakerButton = convertView.findViewById(R.id.ic_vol2);

                // Full opacity marks a linked entity and 0.33 an unlinked one.
                speakerButton.setAlpha(entity.isLinked() ? 1.0f : 0.33f);
                speakerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean found = false;
                        // The alpha is chosen from the state before the toggle. The master is then
                        // resynced to the highest linked bound slider, and keeps its value when
                        // none is linked.
                        float alpha = entity.isLinked() ? 0.33f : 1.0f;
                        speakerButton.setAlpha(alpha);
                        entity.setLinked(!entity.isLinked());
                        int max = 0;
                        for(DeviceEntity volume : volumes){
                            if (volume.isLinked() && sliderByVolume.get(volume)!=null) {
                                max = Math.max(max, sliderByVolume.get(volume).getProgress());
                                found = true;
                            }
                        }
                        if (found)
                            masterSliders.get(0).setProgress(max);
                    }
                });
                // The listener receives the link button on every bind, including rebinds of a
                // recycled row.
                listener.onItemClicked(speakerButton);
                // The slider is recorded after binding so master moves reach it, and the entry
                // lasts until notifyDataSetChanged.
                sliderByVolume.put(entity, seekBar);
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values from getItemViewType, so a recycled view is reused only for the
        // same layout.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // The slider map is emptied and refills as rows are bound again. savedProgress restarts
        // from each entity's stored volume.
        sliderByVolume.clear();
        savedProgress.clear();
        for (DeviceEntity entity :
                volumes) {
            savedProgress.put(entity, entity.getVolume());
        }
        super.notifyDataSetChanged();
    }
}
