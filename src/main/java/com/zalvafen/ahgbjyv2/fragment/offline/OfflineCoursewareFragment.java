/*
 * Shows the downloaded courseware images of an offline course page by page, with a switch to the
 * chapter's full text. onCreateView parses the subcourse JSON into chapters. It maps each chapter
 * id to its documents in docs and to its baseurl in paths, then shows page 0 of the first chapter.
 * currentid and page together choose the image; its local path is the course save directory, then
 * the chapter id, then the file name taken from the document path. The prev and next buttons move
 * page within the chapter, loadcourseware switches chapter and resets page, and changeBytime jumps
 * to the page whose mediapos matches a time.
 */
package com.zalvafen.ahgbjyv2.fragment.offline;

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
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.squareup.picasso.Picasso;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.CourseChapter;
import com.zalvafen.ahgbjyv2.model.CourseDocument;
import com.zalvafen.ahgbjyv2.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class OfflineCoursewareFragment extends BaseFragment {
    /**
     * Keeps the generic List<CourseChapter> type so fastjson builds typed elements instead of
     * plain maps.
     */
    static final Type type = new TypeReference<List<CourseChapter>>() {}.getType();//解析用
    PhotoView photoView;
    FloatingActionButton prevpicbtn;
    FloatingActionButton nextpicbtn;
    FloatingActionButton txtpicswbtn;
    FloatingActionsMenu fam;
    TextView textView;
    ScrollView scrollView;
    /**
     * Chapter id to its documents; page indexes into the list stored for currentid.
     */
    private Map<String, List<CourseDocument>> docs = new HashMap<>();
    /**
     * Read only by loadcourseware, as a check that a chapter id is known.
     */
    private Map<String,String> paths = new HashMap<>();
    /**
     * Zero-based index into docs.get(currentid); every image load reads it together with
     * currentid.
     */
    int page = 0;
    String currentid =null;
    /**
     * Becomes true once any chapter has non-empty full text.
     */
    boolean showfulltextbtn=false;
    /**
     * Ends with a separator, and the chapter id and file name are appended with none between them.
     * For example, cid 7, chapter c1 and file name p1.jpg give root/ahgb/7/c1p1.jpg.
     */
    String coursesavepath=null;
    /**
     * Must run before any view field is used; onCreateView calls it right after inflating.
     */
    public void initView(View view) {
        photoView= view.findViewById(R.id.photo_view);
        prevpicbtn= view.findViewById(R.id.prevpic);
        nextpicbtn= view.findViewById(R.id.nextpic);
        txtpicswbtn = view.findViewById(R.id.txtpicsw);
        textView = view.findViewById(R.id.fulltexts);
        scrollView = view.findViewById(R.id.scroll);
        fam = view.findViewById(R.id.fbs);

    }
    /**
     * Bound to the looper of the thread that creates the fragment; changeBytime posts here and
     * this loads the page's downloaded local file.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reads currentid and page when the message is handled, not when it was sent. docs
            // must hold currentid and page must be in range at that moment.
            Picasso.get()
                    .load("file://"+coursesavepath+currentid+FileUtils.getFileName(docs.get(currentid).get(page).getDocpath()))
                    .into(photoView);
        }
    };
    public static BaseFragment newInstance(Bundle args) {
        BaseFragment fragment = new OfflineCoursewareFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_courseware, null);
        initView(view);
        Bundle bundle = getArguments();
        String subcourse = bundle.getString("subcourse");
        final String cid = bundle.getString("cid");
        final List<CourseChapter> subcourses = JSONArray.parseObject(subcourse, type);
        coursesavepath= FileDownloadUtils.getDefaultSaveRootPath()+File.separator+"ahgb"+File.separator+cid+File.separator;
        boolean firstsec=false;
        for(CourseChapter item:subcourses){
            docs.put(item.getId(),item.getCourseDocuments());//这行把每个id对应的文档放入  多个docspath
            // Any chapter with full text hides textView; nothing in this loop makes it visible
            // again.
            if(item.getFulltexts()!=null&&!"".equals(item.getFulltexts())){
                showfulltextbtn=true;
                textView.setVisibility(View.GONE);
            }
            // The first chapter becomes currentid, and its page 0 is loaded at once.
            if(!firstsec){
                currentid = item.getId();
                // getCourseDocuments must be non-null here. With no documents, the button menu is
                // hidden and a notice is shown instead of an image.
                if(item.getCourseDocuments().size()>0) {
                    Picasso.get()
                            .load("file://"+coursesavepath+currentid+FileUtils.getFileName(docs.get(currentid).get(page).getDocpath()))
                            .into(photoView);
                }else {
                    //当前无课件
                    fam.setVisibility(View.GONE);
                    textView.setText("本课程没有课件");
                    textView.setVisibility(View.VISIBLE);
                }
                firstsec=true;
            }
            paths.put(item.getId(),item.getBaseurl());//这行把id和baseurl放入map 格式为 id xxurl id yyurl

        }

        // Stops at page 0; pressing again on the first page does nothing.
        prevpicbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(page-1>=0){
                    page--;
                    Picasso.get()
                            .load("file://"+coursesavepath+currentid+FileUtils.getFileName(docs.get(currentid).get(page).getDocpath()))
                            .into(photoView);
                }

            }
        });
        nextpicbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bounded by the current chapter's list. For example, with 3 documents page goes
                // 0→1→2 and then stays at 2.
                if(page+1<docs.get(currentid).size()){
                    page++;
                    Picasso.get()
                            .load("file://"+coursesavepath+currentid+FileUtils.getFileName(docs.get(currentid).get(page).getDocpath()))
                            .into(photoView);
                }
            }
        });
        // Switches on textView's visibility: from the text back to the image, or from the image to
        // the full text of the chapter whose id equals currentid.
        txtpicswbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(textView.getVisibility()==View.VISIBLE){
                    photoView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                }else {
                    photoView.setVisibility(View.GONE);
                    // If chapter ids repeat, the last matching chapter's text wins.
                    for(CourseChapter item:subcourses){
                        if(item.getId().equals(currentid))
                            textView.setText(item.getFulltexts());
                    }
                    textView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    /**
     * currentid and page change even when the guard fails, so prev, next and changeBytime then act
     * on the new chapter. The image is reloaded only when both maps hold the id, the chapter has a
     * first document and its docpath is non-null.
     */
    public void loadcourseware(String beforeid){
        page=0;
        currentid = beforeid;
        if(paths.containsKey(beforeid)&&docs.containsKey(beforeid)&&docs.get(beforeid).size()>page&&docs.get(beforeid).get(page).getDocpath()!=null){
            Picasso.get()
                    .load("file://"+coursesavepath+beforeid+FileUtils.getFileName(docs.get(beforeid).get(page).getDocpath()))
                    .into(photoView);
        }
    }

    /**
     * Checks every document of the current chapter and sets page to each one whose mediapos equals
     * time, so page ends at the last match. For example, with mediapos values 0, 30 and 60 and
     * time 30, page becomes 1. Every mediapos must be non-null.
     */
    public void changeBytime(String time){
        if(docs!=null&&docs.containsKey(currentid)) {
            for (int i = 0; i < docs.get(currentid).size(); i++) {
                if (docs.get(currentid).get(i).getMediapos().equals(time)) {
                    page = i;
                    // Posts to uiHandler instead of loading directly, so the image is set on the
                    // handler's thread even when this method runs on another thread.
                    uiHandler.sendMessage(new Message());
                }
            }
        }
    }

    @Override
    protected boolean handlerBackPress() {
        // The cast requires the parent to be an OfflinePlayCourseFragment; whatever its stopall
        // returns is passed back.
        return ((OfflinePlayCourseFragment)this.getParentFragment()).stopall();
    }
}
