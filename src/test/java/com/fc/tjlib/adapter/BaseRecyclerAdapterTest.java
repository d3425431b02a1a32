package com.fc.tjlib.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerAdapterTest {

    /** Rows "a.." take type 1 (one line), the others type 2 (two lines). */
    static class RowAdapter extends BaseRecyclerAdapter<String, BaseViewHolder> {
        RowAdapter() {
            super(0);
            setItemTypeMapper(new ItemTypeMapper<String>() {
                @Override
                protected int getItemType(String item) {
                    return item.startsWith("a") ? 1 : 2;
                }
            });
            getItemTypeMapper().register(1, android.R.layout.simple_list_item_1);
            getItemTypeMapper().register(2, android.R.layout.simple_list_item_2);
        }

        @Override
        protected void convert(BaseViewHolder holder, String item, int position) {
            holder.setText(android.R.id.text1, position + ":" + item);
        }
    }

    private int pages;

    @Test
    public void showsHeaderRowsByTypeAndAPageLoadedThroughTheFooter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        final RowAdapter adapter = new RowAdapter();
        final ItemDelegate footer = new ItemDelegate() {
            @Override
            public int getLayoutId() {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            public void onAttach() {
                viewHolder.setVisibility(android.R.id.text1, View.INVISIBLE);
            }

            @Override
            public void onBind() {
                viewHolder.setVisibility(android.R.id.text1, View.VISIBLE);
            }

            @Override
            public void onRecycle() {
            }
        };
        adapter.setLoadMoreDelegate(footer);
        // The next page arrives later, as a reply does.
        adapter.setOnLoadMoreListener(() -> {
            pages++;
            list.post(() -> {
                adapter.addData(Arrays.asList("a2"));
                adapter.finishLoadMore();
            });
        });
        list.setAdapter(adapter);
        activity.setContentView(list);

        TextView header = new TextView(activity);
        adapter.addHeaderView(header);
        adapter.setEmptyView(android.R.layout.simple_list_item_1, list);
        layout(list);
        assertEquals(2, list.getChildCount());

        adapter.setData(Arrays.asList("a1", "b1"));
        layout(list);
        assertEquals(3, list.getChildCount());
        assertSame(header, list.getChildAt(0));
        assertEquals("0:a1", text(list.getChildAt(1)));
        assertEquals("1:b1", text(list.getChildAt(2)));
        assertEquals(2, list.getChildViewHolder(list.getChildAt(2)).getItemViewType());

        adapter.startLoadMore();
        adapter.startLoadMore();
        assertEquals(1, pages);
        layout(list);
        assertEquals(4, list.getChildCount());
        assertSame(footer.viewHolder.itemView, list.getChildAt(3));
        assertEquals(View.VISIBLE, footer.viewHolder.getView(android.R.id.text1).getVisibility());

        Wait.until(() -> !adapter.isLoadingMore());
        layout(list);
        assertEquals(4, list.getChildCount());
        assertEquals("2:a2", text(list.getChildAt(3)));

        adapter.clear();
        assertEquals(0, adapter.getItemCount());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
