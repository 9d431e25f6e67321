/*
 * Shows several IDoAdapter lists as one list, stacking their rows in the order the adapters were
 * added. Every position-based call walks the children and subtracts each child's count until the
 * position falls inside one child, then delegates with that local position. View types and section
 * indexes are offset the same way, so each child keeps its own range of types and sections.
 * Lifecycle calls (stopping requests, cache invalidation, loading flags, clearing cursors) go to
 * every child, and the inner filter hands the query text to each child's doFilter.
 */
package me.dialer.DialerOne.mergecur;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    /**
     * Order of addition is the order of rows; the inner filter also reads this list, from the
     * Filter's worker thread.
     */
    private final ArrayList<IDoAdapter> listAdapters = new ArrayList<IDoAdapter>();
    Filter filter;

    /**
     * Appends at the end, so the new adapter's rows follow every earlier row; no change
     * notification is sent here.
     */
    public void addAdapter(IDoAdapter adapter) {
    	listAdapters.add(adapter);
    }

    /**
     * Example with child counts 3 and 5: position 4 is not below 3, so it becomes 1, which is
     * below 5, and the second adapter is returned. A position at or past the total count yields
     * null.
     */
    public IDoAdapter getAdapterByPos(int position) {
        IDoAdapter toReturn = null;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
            IDoAdapter adapter = listAdapters.get(i);
            int localCount = adapter.getCount();
            if (position < localCount) {
            	toReturn = adapter;
            	break;
            }
            position -= localCount;
        }
        return toReturn;
	}

	/**
	 * Same walk as getAdapterByPos, but the child receives the local position (1 in that example);
	 * past the end this returns null.
	 */
	@Override
    public Object getItem(int position) {
        Object toReturn = null;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
            IDoAdapter adapter = listAdapters.get(i);
            int localCount = adapter.getCount();
            if (position < localCount) {
            	toReturn = adapter.getItem(position);
            	break;
            }
            position -= localCount;
        }
        return toReturn;
    }

    /**
     * Total rows is the sum of the children's counts, recomputed on every call.
     */
    public int getCount() {
        int total = 0;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
    		total += listAdapters.get(i).getCount();
        }
        return total;
    }

    /**
     * Each child gets a block of types equal to its own count; getItemViewType uses the same order
     * to offset them. ListView reads this when the adapter is set, so children's type counts
     * should not change afterwards.
     */
    public int getViewTypeCount() {
        int total = 0;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
        	total += listAdapters.get(i).getViewTypeCount();
        }
        return (Math.max(total, 1)); // at least one view type, even while empty
    }

    /**
     * Example: child A has 3 rows and 2 types, child B follows. Position 4 becomes local 1 in B
     * with offset 2, so the result is 2 plus B's type. Past the end it stays -1, which ListView
     * treats as a type it does not recycle.
     */
    public int getItemViewType(int position) {
        int typeOffset = 0;
        int result = -1;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
            IDoAdapter adapter = listAdapters.get(i);
            int localCount = adapter.getCount();
            if (position < localCount) {
                result = typeOffset + adapter.getItemViewType(position);
                break;
            }
            position -= localCount;
            typeOffset += adapter.getViewTypeCount();
        }
        return result;
    }

    /**
     * Returning false makes ListView ask isEnabled for each row instead of assuming all rows are
     * clickable.
     */
    @Override
	public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Positions past the end report disabled.
     */
    @Override
	public boolean isEnabled(int position) {
        boolean toReturn = false;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
            IDoAdapter adapter = listAdapters.get(i);
            int localCount = adapter.getCount();
            if (position < localCount) {
            	toReturn = adapter.isEnabled(position);
            	break;
            }
            position -= localCount;
        }
        return toReturn;
    }

    /**
     * Because types are offset per child, ListView only hands back a convertView that the same
     * child created, so it is passed through unchanged.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View toReturn = null;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
            IDoAdapter adapter = listAdapters.get(i);
            int localCount = adapter.getCount();
            if (position < localCount) {
            	toReturn = adapter.getView(position, convertView, parent);
            	break;
            }
            position -= localCount;
        }
        return toReturn;
    }

    /**
     * Ids come straight from the child; -1 is returned past the end.
     */
    public long getItemId(int position) {
        long toReturn = -1;
        int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
			IDoAdapter adapter = listAdapters.get(i);
            int localCount = adapter.getCount();
            if (position < localCount) {
            	toReturn = adapter.getItemId(position);
            	break;
            }
            position -= localCount;
        }
        return toReturn;
    }

    public void stopRequestProcessing() {
    	int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
        	listAdapters.get(i).stopRequestProcessing();
        }
    }

    public void invalidateCache() {
    	int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
        	listAdapters.get(i).invalidateCache();
        }
    }

    /**
     * Only clears each child's loading flag; cursors and pending requests are left as they are.
     */
    public void cancelAdapterLoading() {
    	int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
        	listAdapters.get(i).setLoading(false);
        }
	}
    
    /**
     * For each child: drop the loading flag, close its cursor, then detach it with a null cursor;
     * the list is then told its data is invalid.
     */
    public void clearAllAdapters() {
    	int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
        	IDoAdapter adapter = listAdapters.get(i);
        	adapter.setLoading(false);
        	adapter.closeCursor();
        	adapter.changeCursor(null);
        }
        notifyDataSetInvalidated();
    }

    /**
     * True as soon as any one child is loading; false when there are no children.
     */
    public boolean isLoading() {
    	int size = listAdapters.size();
        for (int i = 0; i < size; i++) {
        	IDoAdapter adapter = listAdapters.get(i);
        	if (adapter.isLoading()) {
        		return true;
        	}
        }
        return false;
	}

	/**
	 * Created once on first use and reused for every later filter request.
	 */
	public Filter getFilter() {
	    if (filter == null) {
	        filter = new ContactsFilter();
	    }
	    return filter;
    }
    private class ContactsFilter extends Filter {
        @Override
		protected FilterResults performFiltering(CharSequence prefix) {
        	FilterResults result = new FilterResults();
        	int size = listAdapters.size();
        	String strFilter = "";
            if (prefix != null && prefix.toString().length() > 0) {
                strFilter = prefix.toString();
            }
        	for (int i = 0; i < size; i++) {
        		IDoAdapter adapter = listAdapters.get(i);
        		adapter.doFilter(strFilter);
        	}
        	// Now assign the values and count to the FilterResults object
        	result.values = listAdapters;
        	// Count is the number of child adapters, not the number of matching rows.
        	result.count = size;
            return result;
            
        }

        /**
         * Does nothing, so filtering by itself sends no change notification from this adapter.
         */
        @Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
        }

    }
    
    /**
     * Concatenates the sections of children that implement SectionIndexer, skipping other children
     * and null arrays; with none it returns an empty array.
     */
    @Override
    public Object[] getSections() {
        ArrayList<Object> sections = new ArrayList<Object>();
        for (IDoAdapter piece : listAdapters) {
            if (piece instanceof SectionIndexer) {
                Object[] curSections = ((SectionIndexer) piece).getSections();
                if (curSections != null) {
                    for (Object section : curSections) {
                        sections.add(section);
                    }
                }
            }
        }
        if (sections.size() == 0) {
            return new String[0];
        }
        return sections.toArray(new Object[0]);
    }

    /**
     * Example: A has sections [X, Y] and 10 rows, B has 3 sections. Section 3 is not below 2, so
     * it becomes 1 with position 10; in B, 1 is below 3, giving 10 plus B's position for section
     * 1. Children without sections still add their row count. Out of range gives 0.
     */
    public int getPositionForSection(int section) {
        int position = 0;
        for (IDoAdapter piece : listAdapters) {
            if (piece instanceof SectionIndexer) {
                Object[] sections = ((SectionIndexer) piece).getSections();
                int numSections = 0;
                if (sections != null) {
                    numSections = sections.length;
                }
                if (section < numSections) {
                    return position + ((SectionIndexer) piece).getPositionForSection(section);
                } else if (sections != null) {
                    section -= numSections;
                }
            }
            position += piece.getCount();
        }
        return 0;
    }

    /**
     * Adds up the section counts of earlier indexing children, then asks the child holding the
     * position. A position inside a child without sections, or past the end, gives 0.
     */
    public int getSectionForPosition(int position) {
        int section = 0;
        for (IDoAdapter piece : listAdapters) {
            int size = piece.getCount();
            if (position < size) {
                if (piece instanceof SectionIndexer) {
                    return section + ((SectionIndexer) piece).getSectionForPosition(position);
                }
                break;
            }
            if (piece instanceof SectionIndexer) {
                Object[] sections = ((SectionIndexer) piece).getSections();
                if (sections != null) {
                    section += sections.length;
                }
            }
            position -= size;
        }
        return 0;
    }
}
