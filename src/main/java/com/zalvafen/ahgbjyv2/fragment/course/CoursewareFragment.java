/*
 * Shows a course's chapter material as a pager of images, loaded by Picasso into a PhotoView, with
 * buttons to step between pages and a toggle to a scrolling full-text view. onCreateView parses
 * the "subcourse" argument into chapters and fills the docs and paths maps, keyed by chapter id.
 * It then shows the first page of the first chapter. The page-button listeners, loadcourseware and
 * changeBytime all read and move the shared page and currentid fields. loadcourseware switches the
 * chapter, and changeBytime seeks to the page whose media position matches a time string.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.LearnCourseFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDocument;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class CoursewareFragment extends BaseFragment {
    PhotoView photoView;
    TextView textView;
    FloatingActionsMenu fam;
    FloatingActionButton nextpicbtn;
    FloatingActionButton prevpicbtn;
    FloatingActionButton txtpicswbtn;
    ScrollView scrollView;
    /**
     * Type token that lets fastjson parse the argument into a List<CourseChapter>; the anonymous
     * subclass keeps the generic parameter available at runtime.
     */
    static final Type type = new TypeReference<List<CourseChapter>>() {
    }.getType();
    /**
     * Maps a chapter id to its ordered document pages; page indexes into the list stored under
     * currentid.
     */
    private Map<String, List<CourseDocument>> docs = new HashMap<String, List<CourseDocument>>();
    /**
     * Maps a chapter id to its base url; loadcourseware only checks it for membership.
     */
    private Map<String, String> paths = new HashMap<String, String>();
    /**
     * Zero-based index of the shown page within docs.get(currentid).
     */
    int page = 0;
    String currentid = null;

    public void initView(View view) {
        photoView = (PhotoView) view.findViewById(R.id.photo_view);
        prevpicbtn = (FloatingActionButton) view.findViewById(R.id.prevpic);
        nextpicbtn = (FloatingActionButton) view.findViewById(R.id.nextpic);
        txtpicswbtn = (FloatingActionButton) view.findViewById(R.id.txtpicsw);
        textView = (TextView) view.findViewById(R.id.fulltexts);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        fam = (FloatingActionsMenu) view.findViewById(R.id.fbs);
    }

    /**
     * Set to true once any chapter carries non-empty full text.
     */
    boolean showfulltextbtn = false;

    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_courseware, null);
        initView(view);
        boolean flg = false;
        final List<CourseChapter> chapterlist = JSONArray.parseObject(getArguments().getString("subcourse"), type);
        for (CourseChapter courseChapter : chapterlist) {
            docs.put(courseChapter.getId(), courseChapter.getCourseDocuments());
            // When any chapter has full text, the text view starts hidden so the picture is what
            // shows first.
            if (courseChapter.getFulltexts() != null && !"".equals(courseChapter.getFulltexts())) {
                showfulltextbtn = true;
                textView.setVisibility(View.GONE);
            }
            // flg makes only the first chapter in the list the current one. If that chapter has no
            // documents, the floating menu is hidden and a "no courseware" message is shown
            // instead of an image.
            if (!flg) {
                currentid = courseChapter.getId();
                if (courseChapter.getCourseDocuments().size() > 0) {
                    Picasso.get().load(courseChapter.getCourseDocuments().get(page).getDocpath()).into(photoView);
                } else {
                    fam.setVisibility(View.GONE);
                    textView.setText("本课程没有课件");
                    textView.setVisibility(View.VISIBLE);
                }
                flg = true;
            }
            paths.put(courseChapter.getId(), courseChapter.getBaseurl());
        }
        prevpicbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0 the previous button does nothing.
                if (page - 1 >= 0) {
                    page = page - 1;
                    Picasso.get().load(docs.get(currentid).get(page).getDocpath()).into(photoView);
                }
            }
        });
        nextpicbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages, next from page 2 does nothing, because 3 < 3 fails.
                if (page + 1 < docs.get(currentid).size()) {
                    page = page + 1;
                    Picasso.get().load(docs.get(currentid).get(page).getDocpath()).into(photoView);
                }
            }
        });
        txtpicswbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between views. When the text is showing, it goes back to the picture.
                // Otherwise the full text of the chapter matching currentid is shown; if no
                // chapter matches, the text view keeps its previous contents.
                if (textView.getVisibility() == View.VISIBLE) {
                    photoView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                } else {
                    photoView.setVisibility(View.GONE);
                    for (CourseChapter courseChapter : chapterlist) {
                        if (courseChapter.getId().equals(currentid)) {
                            textView.setText(courseChapter.getFulltexts());
                        }
                    }
                    textView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    /**
     * Resets to the first page of the given chapter. The image loads only when the chapter is in
     * both maps and has a first page with a non-null path; otherwise the old image stays up while
     * currentid already points at the new chapter.
     */
    public void loadcourseware(String chaptid) {
        this.page = 0;
        this.currentid = chaptid;
        if (paths.containsKey(chaptid) && docs.containsKey(chaptid) && docs.get(chaptid).size() > page && docs.get(chaptid).get(page).getDocpath() != null)
            Picasso.get().load(docs.get(chaptid).get(page).getDocpath()).into(photoView);
    }

    /**
     * Reloads the image for the current page when a message arrives; the message contents are
     * ignored.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            Picasso.get().load(docs.get(currentid).get(page).getDocpath()).into(photoView);
        }
    };

    /**
     * Scans every page of the current chapter. Each page whose mediapos equals time sets page and
     * queues a message, so with duplicate matches the last one decides page.
     */
    public void changeBytime(String time) {
        if (docs != null && docs.containsKey(currentid)) {
            for (int i = 0; i < docs.get(currentid).size(); i++) {
                if (docs.get(currentid).get(i).getMediapos().equals(time)) {
                    page = i;
                    uiHandler.sendMessage(new Message());
                }
            }
        }
    }

    public static BaseFragment newInstance(Bundle bundle) {
        CoursewareFragment fragment = new CoursewareFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Back press is delegated to the parent, so this fragment must be nested in a
     * LearnCourseFragment.
     */
    @Override
    protected boolean handlerBackPress() {
        return ((LearnCourseFragment) getParentFragment()).stopall();
    }
}
