/*
 * Marks list adapters that also provide section indexing, adding no members.
 */
package com.norleto.start.adapter;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class EaseMobAdapter extends BaseAdapter implements SectionIndexer {
}
