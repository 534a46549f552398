/*
 * Lists the sections of a course's chapters and hands a tapped section to the parent
 * LearnCourseFragment. onCreateView parses the chapter list passed as JSON under subcourse, copies
 * the first chapter's sections into menus for display and keeps every chapter's section list in
 * docs by chapter id. The adapter reads menus directly, so loadmenu switches the shown chapter by
 * refilling menus from docs and notifying the adapter. The fragment must sit under a
 * LearnCourseFragment, since both the click handler and the back handling cast the parent to it.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseMenu;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseChaperFragment extends BaseFragment {

  RecyclerView recyclerView;

  private ChapterListAdapter adapter = null;
  /**
   * Chapter id to that chapter's own section list; a later chapter with the same id replaces an
   * earlier one.
   */
  private Map<String, List<CourseMenu>> docs = new HashMap<>();
  /**
   * Backing list of the adapter; it is filled with addAll, so clearing it leaves the lists held in
   * docs intact.
   */
  private List<CourseMenu> menus = new ArrayList<>();
  /**
   * Captures the generic List<CourseChapter> type so fastjson builds typed elements rather than
   * plain maps.
   */
  private final static Type type = new TypeReference<List<CourseChapter>>() {
  }.getType();


  public static BaseFragment newInstance(Bundle bundle) {

    CourseChaperFragment fragment = new CourseChaperFragment();
    fragment.setArguments(bundle);
    return fragment;

  }

  @Override
  protected View onCreateView() {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_course_chaper, null);
    Bundle arguments = getArguments();
    String string = arguments.getString("subcourse");
    boolean check = false;

    // The first chapter's menu is shown initially; every chapter's menu is kept by id
    for (CourseChapter courseChapter : (List<CourseChapter>) JSONArray.parseObject(string, type)) {
      if (!check) {
        menus.clear();
        menus.addAll(courseChapter.getCourseMenu());
        // An empty first chapter still gets one row: a placeholder whose pos of -1 the click
        // handler checks for.
        if (menus.size() == 0) {
          CourseMenu menu = new CourseMenu();
          menu.setSectiontitle("本课程没有章节信息");
          menu.setPos("-1");
          menus.add(menu);
        }
        check = true;
      }
      docs.put(courseChapter.getId(), courseChapter.getCourseMenu());
    }

    recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    final LinearLayoutManager manager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(manager);
    loaddata();
    return view;
  }

  public class ChapterListAdapter extends RecyclerView.Adapter<ChapterListAdapter.ListItemViewHolder> {

    @Override
    public ListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coursemenu, parent,
          false);
      final ListItemViewHolder viewHolder = new ListItemViewHolder(view);

      // One listener per holder reads time and medianame when clicked, so it acts on the section
      // last bound to that holder.
      viewHolder.selfview.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // "-1" marks the placeholder entry of a course without chapters
          if (viewHolder.time.equals("-1")) {
            Toast.makeText(getContext(), "本课程没有对应章节信息", Toast.LENGTH_LONG).show();
            return;
          }
          ((LearnCourseFragment) getParentFragment())
              .gotoplay(viewHolder.medianame, viewHolder.time);
        }
      });

      return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ListItemViewHolder holder, int position) {
      CourseMenu courseMenu = menus.get(position);
      holder.title.setText(courseMenu.getSectiontitle());
      // The section's pos is kept as the holder's time and passed on to gotoplay together with
      // medianame.
      holder.time = courseMenu.getPos();
      holder.medianame = courseMenu.getMedianame();
    }

    @Override
    public int getItemCount() {
      return menus.size();
    }

    @Override
    public long getItemId(int position) {
      return position;
    }


    public class ListItemViewHolder extends RecyclerView.ViewHolder {

      TextView title;
      String time;
      View selfview;
      String medianame;

      public ListItemViewHolder(@NonNull View itemView) {
        super(itemView);
        selfview = itemView;
        title = itemView.findViewById(R.id.coursemenu);
      }
    }
  }

  private void loaddata() {
    adapter = new ChapterListAdapter();
    recyclerView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  /**
   * Clears the shown sections first, so an id absent from docs leaves the list empty; a known
   * chapter with no sections also shows no rows, since no placeholder is added here.
   */
  public void loadmenu(String Id) {

    if (menus.size() > 0) {
      menus.clear();
    }

    if (docs != null && docs.containsKey(Id)) {
      menus.addAll(docs.get(Id));
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected boolean handlerBackPress() {
    // Whether the back press is consumed depends on the parent's stopall result.
    return ((LearnCourseFragment) getParentFragment()).stopall();
  }
}
