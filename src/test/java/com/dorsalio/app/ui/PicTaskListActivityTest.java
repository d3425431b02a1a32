package com.dorsalio.app.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagPicTaskListItemModel;
import com.dorsalio.app.ui.adapter.PicTaskListAdapter;
import com.dorsalio.app.ui.task.jt.PicTaskInforActivity;
import com.dorsalio.app.ui.task.jt.PicTaskWebShotAty;
import com.fc.tjlib.event.EventManager;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.AppRun;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicTaskListActivityTest {

    @Test
    public void jumpTwoShowsBothPagesAndARowOpensTheScreenOfItsType() throws Exception {
        AppRun run = AppRun.start();
        run.bridge().dispatch("onJump", "{\"type\":2}", null);
        PicTaskListActivity list = AppRun.follow(run.main, PicTaskListActivity.class);
        RecyclerView view = list.findViewById(R.id.recyclerView);
        PicTaskListAdapter adapter = (PicTaskListAdapter) view.getAdapter();
        Wait.until(() -> adapter.getData().size() == 4);
        StringBuilder rows = new StringBuilder();
        for (tagPicTaskListItemModel row : adapter.getData()) {
            rows.append(row.IDTask).append('/').append(row.IDJT).append(' ');
        }
        assertEquals("301/3011 301/3012 302/3021 303/3031 ", rows.toString());

        view.scrollBy(0, 1);
        click(view, 1);
        Intent infor = shadowOf(list).getNextStartedActivity();
        assertEquals(PicTaskInforActivity.class.getName(), infor.getComponent().getClassName());
        assertEquals("3011", infor.getStringExtra("jtId"));
        // Uploads from rows 1 and 2 put them under review; row 2 is then bound to the view that
        // row 1 had, and neither row opens anything.
        uploaded(adapter.getData().get(0));
        click(view, 2);
        assertNotNull(shadowOf(list).getNextStartedActivity());
        uploaded(adapter.getData().get(1));
        click(view, 1);
        click(view, 2);
        assertNull(shadowOf(list).getNextStartedActivity());
        click(view, 3);
        assertEquals(PicTaskWebShotAty.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        click(view, 4);
        assertNull("a task under review opens nothing", shadowOf(list).getNextStartedActivity());
        run.stop();
    }

    @Test
    public void noTaskShowsTheEmptyView() throws Exception {
        AppRun run = AppRun.start();
        JsonArray apps = run.server.state.getAsJsonArray("jtApps");
        while (apps.size() > 0) {
            apps.remove(0);
        }
        PicTaskListActivity list = Robolectric.buildActivity(PicTaskListActivity.class).setup().get();
        RecyclerView view = list.findViewById(R.id.recyclerView);
        Wait.until(() -> view.getAdapter().getItemCount() == 1);
        view.scrollBy(0, 1);
        assertEquals("暂无深度任务，请稍后再来",
                ((TextView) view.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        run.stop();
    }

    /** The upload of the row's task reports it done (event 8, as an upload posts it). */
    private static void uploaded(tagPicTaskListItemModel row) {
        EventManager.getInstance().post(8, 1, 0, row.IDTask + "@%" + row.IDJT + "@%" + row.Title);
        Wait.until(() -> row.Status == 1);
        Wait.idle(1000);
    }

    private static void click(RecyclerView view, int position) {
        view.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemRL).performClick();
    }
}
