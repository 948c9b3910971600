package com.heyzap.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter.FilterListener;
import android.widget.ListView;

import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.ViewFeedlette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of feedlettes. Each row is drawn by its feedlette's render, and a recycled row only goes
 * back to a feedlette of the same class, since feedlettes read their own ViewHolder from the tag.
 */
public class FeedView extends ListView {
    /** ListView fixes the number of view types at setAdapter, so this is a bound: feedlette
     * classes beyond it are simply not recycled. */
    private static final int VIEW_TYPES = 32;

    private final Map<Class<?>, Integer> viewTypes = new HashMap<Class<?>, Integer>();
    private FeedAdapter adapter = new FeedAdapter(new ArrayList<Feedlette>());
    private Class<?> clickIntentClass;
    private String constraint;

    public FeedView(Context context) {
        super(context);
        listenForClicks();
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenForClicks();
    }

    public FeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listenForClicks();
    }

    /**
     * A row's own listener wins. Otherwise the feedlette's click class, or else this feed's, is
     * started with the feedlette's extras. Headers and footers carry no feedlette and are skipped.
     */
    private void listenForClicks() {
        setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (!(item instanceof Feedlette)) {
                    return;
                }
                Feedlette feedlette = (Feedlette) item;
                if (feedlette.getOnClickListener() != null) {
                    feedlette.getOnClickListener().onClick(view);
                    return;
                }
                Class<?> target = feedlette.getClickIntentClass() != null ? feedlette.getClickIntentClass() : clickIntentClass;
                if (target != null) {
                    Intent intent = new Intent(getContext(), target);
                    intent.putExtras(feedlette.getExtras());
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void add(Feedlette feedlette) {
        adapter.all.add(feedlette);
        adapter.changed();
    }

    public void insert(Feedlette feedlette, int index) {
        adapter.all.add(index, feedlette);
        adapter.changed();
    }

    public void remove(Feedlette feedlette) {
        adapter.all.remove(feedlette);
        adapter.changed();
    }

    public void clear() {
        adapter.all.clear();
        adapter.changed();
    }

    /** Rows visible under the current filter. */
    public int size() {
        return adapter.shown.size();
    }

    /** True when the feed holds no feedlettes at all, whatever the filter shows. */
    public boolean isEmpty() {
        return adapter.all.isEmpty();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter exists from construction, so rows can be added before this. It always calls
     * setAdapter, so headers and footers added since the last call are picked up.
     */
    public void connectAdapter() {
        setAdapter(adapter);
    }

    /** Shows a ready-built list; the list itself becomes the feed's contents. */
    public void connectFastAdapter(List<Feedlette> feedlettes) {
        adapter = new FeedAdapter(feedlettes);
        setAdapter(adapter);
    }

    public void filterBy(CharSequence constraint) {
        filterBy(constraint, null);
    }

    /**
     * Keeps the rows whose name (displayName, or else toString) starts with the constraint or has
     * a word starting with it, ignoring case. Rows added later are filtered the same way. The
     * listener gets the visible count.
     */
    public void filterBy(CharSequence constraint, FilterListener listener) {
        this.constraint = constraint == null ? "" : constraint.toString().toLowerCase();
        adapter.changed();
        if (listener != null) {
            listener.onFilterComplete(size());
        }
    }

    public FeedView setClickIntentClass(Class<?> clickIntentClass) {
        this.clickIntentClass = clickIntentClass;
        return this;
    }

    private boolean matches(Feedlette feedlette) {
        String name = (feedlette.displayName.length() > 0 ? feedlette.displayName : feedlette.toString()).toLowerCase();
        return name.startsWith(constraint) || name.contains(" " + constraint);
    }

    private class FeedAdapter extends BaseAdapter {
        private final List<Feedlette> all;
        private List<Feedlette> shown;

        FeedAdapter(List<Feedlette> feedlettes) {
            all = feedlettes;
            shown = all;
        }

        void changed() {
            shown = all;
            if (constraint != null && constraint.length() > 0) {
                shown = new ArrayList<Feedlette>();
                for (Feedlette feedlette : all) {
                    if (matches(feedlette)) {
                        shown.add(feedlette);
                    }
                }
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return shown.size();
        }

        public Object getItem(int position) {
            return shown.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPES;
        }

        /** A ViewFeedlette always returns its own view, so it neither takes nor gives one. */
        @Override
        public int getItemViewType(int position) {
            Feedlette feedlette = shown.get(position);
            if (feedlette instanceof ViewFeedlette) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
            Integer type = viewTypes.get(feedlette.getClass());
            if (type == null) {
                if (viewTypes.size() == VIEW_TYPES) {
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                type = viewTypes.size();
                viewTypes.put(feedlette.getClass(), type);
            }
            return type;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return shown.get(position).render(convertView, getContext());
        }
    }
}
