/*
 * Shows the course category tree as a three-column grid under a top bar with a back button.
 * onCreateView inflates the layout, sets up the top bar and a GridLayoutManager whose span lookup
 * asks the adapter for each row's view type, then calls loadData. loadData sends a JWT-wrapped
 * request on an IO thread and, back on the main thread, builds a CourseCategoryAdapter from the
 * reply and attaches it. The adapter flattens the tree into one list, so each title is followed by
 * its children, and tapping either kind of row shows that entry's id in a toast.
 */
package com.zalvafen.ahgbjyv2.fragment.course;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.model.CourseCategory;
import com.zalvafen.ahgbjyv2.network.AppClient;
import com.zalvafen.ahgbjyv2.network.JWTUtil;
import com.zalvafen.ahgbjyv2.network.SubscriberCallBack;
import com.zalvafen.ahgbjyv2.utils.VectorDrawableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CourseCategoryFragment extends BaseFragment {

  QMUITopBar mTopBar;
  RecyclerView recyclerView;


  /**
   * Collects the category-list request started by loadData.
   */
  private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

  /**
   * Assigned only in loadData's success callback, so it stays null until the first reply arrives;
   * the span lookup in onCreateView reads it.
   */
  CourseCategoryAdapter adapter;

  public class CourseCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own flattened rows; the constructor copies entries into it instead of keeping
     * the list it is given.
     */
    List<CourseCategory> courseCategories = new ArrayList<>();

    // Flattens each top-level category followed by its sub-categories
    public CourseCategoryAdapter(List<CourseCategory> courseCategories) {
      // For categories A (children a1, a2) and B (child b1) the rows become A, a1, a2, B, b1; each
      // top-level category's getCategoryList is iterated here, so it has to be a list, even an
      // empty one.
      for (CourseCategory category : courseCategories) {
        this.courseCategories.add(category);
        for (CourseCategory subCategory : category.getCategoryList()) {
          this.courseCategories.add(subCategory);
        }
      }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // View type 1 is what getItemViewType returns for entries that carry a sub-category list;
      // those rows use the title layout.
      if (viewType == 1) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_title,
            parent, false);
        final TitleHoldView vh = new TitleHoldView(view);
        // The listener is set once per holder and reads vh.id when clicked, so it reports
        // whichever entry was last bound to this recycled holder.
        vh.textView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Toast.makeText(getContext(), vh.id, Toast.LENGTH_SHORT).show();
            vh.textView
                .setBackground(VectorDrawableUtils.getDrawable(getContext(),
                    R.drawable.txtborder));
          }
        });
        return vh;
      }
      if (viewType == 0) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category,
            parent, false);
        final CategoryHoldView vh = new CategoryHoldView(view);
        vh.categoryname.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Toast.makeText(getContext(), vh.id, Toast.LENGTH_SHORT).show();
          }
        });
        return vh;
      }

      return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // Dispatches on the holder class created in onCreateViewHolder and stores the entry id on
      // the holder, where the click listeners read it.
      if (holder instanceof TitleHoldView) {
        TitleHoldView view = (TitleHoldView) holder;
        view.textView.setText(courseCategories.get(position).getName());
        view.id = courseCategories.get(position).getId();
      } else if (holder instanceof CategoryHoldView) {
        CategoryHoldView view = (CategoryHoldView) holder;
        view.categoryname
            .setText(courseCategories.get(position).getName());
        view.id = courseCategories.get(position).getId();
      }
    }

    // Entries without a sub-category list are leaf categories (0), the rest are titles (1)
    @Override
    public int getItemViewType(int position) {
      if (courseCategories.get(position).getCategoryList() == null) {
        return 0;
      }
      return 1;
    }

    @Override
    public int getItemCount() {
      return courseCategories.size();
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    public class TitleHoldView extends RecyclerView.ViewHolder {

      TextView textView;
      String id;

      public TitleHoldView(@NonNull View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.textView);

      }
    }

    public class CategoryHoldView extends RecyclerView.ViewHolder {

      String id;
      TextView categoryname;

      public CategoryHoldView(@NonNull View itemView) {
        super(itemView);
        categoryname = itemView.findViewById(R.id.categoryname);
      }
    }

  }

  @Override
  protected View onCreateView() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_course_category, null);
    mTopBar = view.findViewById(R.id.topbar);
    initTopBar();
    recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setHasFixedSize(true);
    // Leaf categories take one cell each, so a title with five children shows as a full-width
    // title row, then a row of 3 cells and a row of 2.
    final GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
    // Title rows span the full width of the grid
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Reads the adapter field; the grid only lays out items after setAdapter runs in
        // loadData's callback, which assigns that field first.
        if (adapter.getItemViewType(position) == 1) {
          return manager.getSpanCount();
        }
        return 1;
      }
    });
    recyclerView.setLayoutManager(manager);

    // The request starts after the layout manager is installed, so the adapter attached in the
    // callback has a grid to lay out in.
    loadData();
    return view;
  }

  private void loadData() {
    // The only request parameter is the token stored under requestvalue.
    Map<String, String> map = new HashMap<>();

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("page", 0);
    jsonObject.put("count", 10);
    jsonObject.put("appcustomeruuid", AppClient.APPUUID);
    jsonObject.put("domainID", AppClient.DomainID);
    // The JSON payload is wrapped in a JWT for AppClient.UID with a lifetime of 10 * 60 * 1000 =
    // 600000 ms, ten minutes.
    String jwt = JWTUtil.createJWT(AppClient.UID, jsonObject.toJSONString(), 10 * 60 * 1000L, null);
    map.put("requestvalue", jwt);

    // Network work runs on Schedulers.io() and the callback on the Android main thread, where the
    // adapter and RecyclerView calls have to happen.
    mCompositeSubscription.add(AppClient.getApiService()
        .getCourseCategoryList(map)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SubscriberCallBack<List<CourseCategory>>() {

          @Override
          protected void onSuccess(List<CourseCategory> categories) {
            // Each successful reply replaces the adapter with a fresh one built from the new list.
            adapter = new CourseCategoryAdapter(categories);
            recyclerView.setAdapter(adapter);
          }
        }));
  }

  private void initTopBar() {
    mTopBar.addLeftBackImageButton()
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            popBackStack();
          }
        });
    mTopBar.setTitle(R.string.app_name);
  }

  public static BaseFragment newInstance() {

    return new CourseCategoryFragment();
  }

  @Override
  protected boolean handlerBackPress() {
    return false;
  }

}
