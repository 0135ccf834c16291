/*
 * Shows and edits the calibration points of one channel's series from the live session, next to a
 * readout of the current signal, a signal graph, a graph of the fitted polynomial and a list of
 * its coefficients. `calibration` is a reference into the session's series array, so every edit
 * here changes the shared session object directly. A point is selected by setting its `hidden`
 * flag through `PointsAdapter`. The two edit fields write back into the selected point. Any change
 * to a point's signal or value reaches `calculatePolynomial` through
 * `calculateButton.performClick()`, so the button must be bound before any edit or capture runs.
 * `updatingText` suppresses write-back while `showPoint` fills the fields from code.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.calibration.DataPoint;
import com.bravolix.hub.app.calibration.DataSeries;
import com.bravolix.hub.app.chart.PolynomialGraph;
import com.bravolix.hub.app.chart.TimeAxis3;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.EditTextWCaption;
import com.bravolix.hub.views.graph.GraphView;

public class CalibrationFragment extends BaseCalibFragment {
    TextView currValueView;
    TextView currPercentView;

    EditTextWCaption valueEdit;
    EditTextWCaption signalEdit;

    ListView pointsList;
    PointsAdapter pointsAdapter;

    GraphView signalGraph;
    TimeAxis3 signalModel;

    Button zeroButton;
    Button currentButton;
    Button editButton;
    Button calculateButton;

    GraphView polynomialGraph;
    PolynomialGraph polynomialModel;

    ListView polynomialList;
    PolynomialAdapter polynomialAdapter;

    Button sendButton;

    boolean updatingText;
    long lastUpdate;

    DataSeries calibration;

    /**
     * Scales a raw reading in the range 0..1023 to a rounded percentage. For example, 512 gives
     * 50.05, which rounds to 50, and 1023 gives 100. Readings above 1023 give more than 100.
     */
    public static int toPercent(int value) {
        return Math.round((value / 1023f) * 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_calib_calibration, container, false);

        // Must run before `prepareViews` and before any adapter is built, because both adapters
        // and the text watchers read `calibration`.
        calibration = activity.app.service.eventListener.sessionState.session.series[channelIndex];
        prepareViews();
        // A zero `lastUpdate` makes the first qualifying event in `onEvent` refresh at once,
        // without waiting for the rate limit.
        lastUpdate = 0;

        currValueView = (TextView) view.findViewById(R.id.tvCurrValue);
        currPercentView = (TextView) view.findViewById(R.id.tvCurrValuePercent);

        currValueView.setTypeface(activity.typeface);
        currPercentView.setTypeface(activity.typeface);

        TextView tv1 = (TextView) view.findViewById(R.id.tvCurrent);
        TextView tv2 = (TextView) view.findViewById(R.id.tvListHeaderValue);
        TextView tv3 = (TextView) view.findViewById(R.id.tvListHeaderSignal);

        valueEdit = (EditTextWCaption) view.findViewById(R.id.etValue);
        signalEdit = (EditTextWCaption) view.findViewById(R.id.etSignal);

        valueEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // `showPoint` sets `updatingText` while it writes the fields, so programmatic text
                // changes are not treated as user edits.
                if (!updatingText) {
                    String value = editable.toString();
                    int index = pointsAdapter.selectedIndex();

                    if (index != -1) {
                        double dValue = 0;
                        // Text that does not parse, including empty text, counts as 0.
                        try { dValue = Double.parseDouble(value); } catch (Exception ex) {}

                        // The exact comparison skips the list redraw and the recalculation when
                        // the parsed value is unchanged, for example after retyping "10" as
                        // "10.0".
                        if (calibration.points.get(index).value != dValue) {
                            calibration.points.get(index).value = dValue;
                            pointsAdapter.notifyDataSetChanged();
                            calculateButton.performClick();
                        }
                    }
                }
            }
        });

        signalEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!updatingText) {
                    String value = editable.toString();
                    int index = pointsAdapter.selectedIndex();

                    if (index != -1) {
                        int iValue = 0;
                        // Unlike the value field, unparsable or empty signal text stores -1 rather
                        // than 0.
                        try { iValue = Integer.parseInt(value); } catch (Exception ex) { iValue = -1; }

                        if (calibration.points.get(index).index != iValue) {
                            calibration.points.get(index).index = iValue;
                            pointsAdapter.notifyDataSetChanged();
                            calculateButton.performClick();
                        }
                    }
                }
            }
        });

        tv1.setTypeface(activity.typeface);
        tv2.setTypeface(activity.typeface);
        tv3.setTypeface(activity.typeface);
        valueEdit.setTypeface(activity.typeface);
        signalEdit.setTypeface(activity.typeface);

        pointsList = (ListView) view.findViewById(R.id.lvCalibPoints);
        pointsAdapter = new PointsAdapter();
        pointsList.setAdapter(pointsAdapter);

        pointsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pointsAdapter.selectPoint(position);
                pointsAdapter.notifyDataSetChanged();

                // Puts the clicked point's value and signal into the edit fields without
                // triggering their write-back.
                showPoint(position);
            }
        });

        pointsList.setOnTouchListener(new View.OnTouchListener() {
            // A double tap on the list opens the force dialog, just as the Edit button does.
            private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    updateEditState();
                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the detector reports the touch as handled, the event is consumed and does
                // not reach the list's own click handling.
                return gestureDetector.onTouchEvent(event);
            }
        });

        signalGraph = (GraphView) view.findViewById(R.id.gvSignal);
        signalGraph.setTypeface(activity.typeface);

        // The model is sized from the session data and shares the same data object, so new samples
        // appear in it without copying.
        signalModel = new TimeAxis3(activity.app.service.eventListener.sessionState.session.data.size);
        signalModel.data = activity.app.service.eventListener.sessionState.session.data;
        signalModel.values = currentCurve();

        signalGraph.setModel(signalModel);

        zeroButton = (Button)view.findViewById(R.id.buSetZero);
        currentButton = (Button)view.findViewById(R.id.buSetCurrent);
        editButton = (Button)view.findViewById(R.id.buEdit);
        calculateButton = (Button)view.findViewById(R.id.buCalculate);

        zeroButton.setTypeface(activity.typeface);
        currentButton.setTypeface(activity.typeface);
        editButton.setTypeface(activity.typeface);
        calculateButton.setTypeface(activity.typeface);

        zeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZero();
            }
        });

        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureSelectedPoint();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEditState();
            }
        });

        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculatePolynomial();
            }
        });

        polynomialGraph = (GraphView) view.findViewById(R.id.gvPolynomial);
        polynomialGraph.setTypeface(activity.typeface);
        // The graph model shares the series' point and coefficient lists, so `refreshData` always
        // reads the current contents.
        polynomialModel.records = calibration.points;
        polynomialModel.values = calibration.values;
        polynomialModel.refreshData();
        polynomialGraph.setModel(polynomialModel);

        sendButton = (Button)view.findViewById(R.id.buSendToSensor);
        sendButton.setTypeface(activity.typeface);

        polynomialList = (ListView) view.findViewById(R.id.lvPolynomial);
        polynomialAdapter = new PolynomialAdapter();
        polynomialList.setAdapter(polynomialAdapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToSensor();
            }
        });

        // Runs last because `refreshDisplay` needs the readout views and the signal model to be
        // bound.
        refresh();

        return view;
    }

    public void prepareViews() {
    }

    @Override
    public void refresh() {
        reload();
    }

    /**
     * Keeps the points sorted by ascending value. The new point goes in before the first existing
     * point whose value is greater or equal; otherwise it is appended. For example, adding 10 to
     * [0, 10, 20] inserts it at index 1, ahead of the old 10, while adding 25 appends it at index
     * 3. The new point becomes the selection. Coefficients are not recomputed here.
     */
    @Override
    public void addPoint(double value, int index) {
        DataPoint point = new DataPoint(value, index);
        int count = calibration.points.size();
        int selection = 0;

        boolean append = true;

        for (int i = 0; i < count; i++) {
            if (calibration.points.get(i).value >= value) {
                calibration.points.add(i, point);
                append = false;
                selection = i;
                break;
            }
        }

        if (append) {
            calibration.points.add(point);
            selection = calibration.points.size() - 1;
        }

        pointsAdapter.selectPoint(selection);
        showPoint(selection);

        pointsAdapter.notifyDataSetChanged();
        polynomialModel.refreshData();
    }

    @Override
    public void onEvent(IntBitSet events, Object args) {
        super.onEvent(events, args);

        // only queried at a limited rate!
        boolean updateTime = false;

        // Only event 36 refreshes the readout, and at most once every 100 ms. For example, with
        // `lastUpdate` at 5000 ms, an event at 5050 ms is skipped and an event at 5120 ms
        // refreshes.
        if (events.contains(36)) {
            if (lastUpdate == 0) {
                updateTime = true;
            }

            if (!updateTime) {
                long dt = (System.nanoTime() / 1000000) - lastUpdate;
                updateTime = 0 <= dt && dt >= 100;
            }
        }

        if (updateTime) {
            // Holds the listener's lock so the readout and graph see the session data in one
            // consistent state.
            synchronized (activity.app.service.eventListener) {
                if (updateTime) {
                    refreshDisplay();
                }
            }

            // The timestamp is taken after the refresh, so the 100 ms gap is counted from when the
            // redraw finished.
            lastUpdate = System.nanoTime() / 1000000;
        }
    }

    /**
     * Fails on an index outside the point list. The flag makes both text watchers ignore these two
     * `setText` calls.
     */
    public void showPoint(int index) {
        DataPoint point = calibration.points.get(index);

        updatingText = true;
        valueEdit.setText(point.valueText());
        signalEdit.setText(point.indexText());
        updatingText = false;
    }

    public void reload() {
        refreshDisplay();
        polynomialModel.refreshData();
    }

    @Override
    public void removePoint() {
        // The removed point carries the selection flag, so afterwards `selectedIndex` returns -1
        // unless another point is also flagged. The edit fields keep the removed point's text.
        int index = pointsAdapter.selectedIndex();

        if (index != -1) {
            calibration.points.remove(index);

            pointsAdapter.notifyDataSetChanged();
            polynomialModel.refreshData();
        }
    }

    @Override
    public void clearPoints() {
        calibration.points.clear();

        pointsAdapter.notifyDataSetChanged();
        polynomialModel.refreshData();
    }

    @Override
    public void applyCalibration() {
        activity.app.service.eventListener.sessionState.session.refreshSeries(channelIndex);

        pointsAdapter.notifyDataSetChanged();
        polynomialModel.refreshData();

    }

    /**
     * Only a point whose value is exactly 0 is updated. It receives the current signal, and
     * coefficients are recomputed. If no such point exists, nothing happens. The selection flag
     * does not move, so later typing in the edit fields still goes to the selected point, not to
     * this one.
     */
    @Override
    public void captureFirstPoint() {
        DataPoint toCapture = null;

        for (DataPoint p : calibration.points) {
            if (p.value == 0) {
                toCapture = p;
                break;
            }
        }

        if (toCapture != null) {
            toCapture.index = currentValue();

            pointsAdapter.notifyDataSetChanged();
            showPoint(calibration.points.indexOf(toCapture));
            calculateButton.performClick();
        }
    }

    @Override
    public void captureSelectedPoint() {
        int index = pointsAdapter.selectedIndex();

        if (index != -1) {
            calibration.points.get(index).index = currentValue();

            pointsAdapter.notifyDataSetChanged();
            showPoint(index);
            calculateButton.performClick();
        }
    }

    @Override
    public void updateEditState() {
        // Requires the host to be an `ActivityCalibration`; any other activity throws
        // `ClassCastException`.
        ActivityCalibration activity = (ActivityCalibration)this.activity;
        activity.calibrationState.forceOpen = true;

        int index = pointsAdapter.selectedIndex();
        // The dialog's left action is enabled only while a point is selected, and its right action
        // only while the list is not empty.
        activity.calibrationState.forceLeftEnabled = index != -1;
        activity.calibrationState.forceRightEnabled = calibration.points.size() > 0;
        activity.updateForceDialog();
    }

    @Override
    public void calculatePolynomial() {
        calibration.computeValues();

        polynomialModel.refreshData();
        polynomialAdapter.notifyDataSetChanged();
    }

    @Override
    public void sendToSensor() {
        // Sends only when the number of coefficients equals `channel + 1`, which is the same count
        // `PolynomialAdapter` shows.
        if (calibration.values.size() == calibration.channel + 1) {
            activity.app.service.eventListener.sendFloatList((byte)channelIndex, calibration.values);
        }
    }

    public void setZero() {
        activity.setDialogId(R.string.SETZERO);
    }

    /**
     * Returns 0 and null here. `refreshDisplay`, the capture methods and the signal graph all
     * obtain the signal through these two methods.
     */
    public int currentValue() { return 0; }
    public short[] currentCurve() { return null; }

    public void refreshDisplay() {
        currValueView.setText(String.valueOf(currentValue()));
        // `currentValue` is read twice, so the number and the percentage can disagree if the value
        // changes in between.
        currPercentView.setText(String.valueOf(toPercent(currentValue())) + "%");

        signalModel.zoomOut();
    }

    /**
     * Maps list rows to points and treats each point's `hidden` flag as "selected".
     */
    public class PointsAdapter extends BaseAdapter {
        final int stride = 1;
        int highlightColor;

        public PointsAdapter() {
            highlightColor = activity.getResources().getColor(R.color.weba_gray_ll);
        }

        /**
         * Returns the first flagged point, or -1 when none is flagged.
         */
        public int selectedIndex() {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                if (calibration.points.get(i).hidden) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Flags only the point at `index` and clears every other point. An index outside the list
         * clears the selection entirely.
         */
        public void selectPoint(int index) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                calibration.points.get(i).hidden = i == index;
            }
        }

        @Override
        public int getCount() {
            // With `stride` at 1, each point maps to exactly one row, and `position / stride` is
            // the point index.
            return calibration.points.size() * stride;
        }

        @Override
        public Object getItem(int position) {
            return calibration.points.get(position / stride);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Each row is inflated fresh, so rows for unselected points keep the layout's default
            // background and need no reset.
            View view = inflater.inflate(R.layout.list_item_calib_points, null);

            DataPoint cp = calibration.points.get(position / stride);

            if (cp.hidden) {
                view.setBackgroundColor(highlightColor);
            }

            TextView tvName = (TextView) view.findViewById(R.id.tvValue);
            tvName.setTypeface(activity.typeface);
            tvName.setText(cp.valueText());
            TextView tvValue = (TextView) view.findViewById(R.id.tvSignal);
            tvValue.setTypeface(activity.typeface);
            tvValue.setText(cp.indexText());
            view.setTag(cp);

            return view;
        }
    }

    public class PolynomialAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Shows `channel + 1` rows, labelled 'A', 'B', 'C' and so on by position.
            return calibration.channel + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows read the coefficient list from its end. With `channel` 2 and three values, row
            // A shows values[2], B shows values[1] and C shows values[0]. If the list length does
            // not match, rows return null or show blank text.
            int cIndex = calibration.values.size() - 1;

            if (cIndex == calibration.channel) {
                return calibration.values.get(cIndex - position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_item_polynomial, null);

            TextView v0 = (TextView) view.findViewById(R.id.tvValue);
            v0.setTypeface(activity.typeface);
            v0.setText(Character.toString((char)('A' + position)));

            TextView v1 = (TextView) view.findViewById(R.id.tvSignal);
            v1.setTypeface(activity.typeface);

            int cIndex = calibration.values.size() - 1;

            if (cIndex == calibration.channel) {
                v1.setText(String.format("%.5f", calibration.values.get(cIndex - position)));
            } else {
                v1.setText("");
            }

            return view;
        }
    }
}
