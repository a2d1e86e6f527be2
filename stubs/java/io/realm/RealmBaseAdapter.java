/* Stand-in for realm-android-adapters' RealmBaseAdapter: a BaseAdapter over a realm collection. */
package io.realm;

import android.widget.BaseAdapter;

/** Redraws (notifyDataSetChanged) after each commit to the collection's file. */
public abstract class RealmBaseAdapter<T> extends BaseAdapter {

    private final OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
        Store store = data instanceof RealmResults ? ((RealmResults<T>) data).query.store
                : data instanceof RealmList ? ((RealmList<T>) data).store : null;
        if (store != null) {
            store.addListener(data, new RealmChangeListener<Object>() {
                @Override
                public void onChange(Object collection) {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getCount() {
        // Only null data counts as empty here; the library's adapter also gives zero for a
        // collection that is no longer valid.
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
