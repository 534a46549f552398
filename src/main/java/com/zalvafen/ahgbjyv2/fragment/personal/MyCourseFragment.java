/*
 * Course screen with three tabs, each a child fragment shown in a ViewPager and linked to a
 * QMUITabSegment. The QMUIPagerAdapter manages the fragments through the child fragment manager:
 * hydrate finds or creates a page's fragment, populate adds or re-attaches it, destroy detaches
 * it, and finishUpdate commits all the batched changes together. Fragments are tagged by container
 * id and position so a detached page can be found again rather than recreated. setPrimaryItem
 * tracks the visible page and switches menu visibility and the user-visible hint from the old page
 * to the new one.
 */
package com.zalvafen.ahgbjyv2.fragment.personal;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qmuiteam.qmui.widget.QMUIPagerAdapter;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.zalvafen.ahgbjyv2.R;
import com.zalvafen.ahgbjyv2.fragment.BaseFragment;
import com.zalvafen.ahgbjyv2.fragment.CourseListItemFragment;

/**
 * 我的课程
 */
public class MyCourseFragment extends BaseFragment {


    QMUITopBar mTopBar;

    QMUITabSegment mTabSegment;
    ViewPager mContentViewPager;


    @Override
    protected View onCreateView() {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_mycourse, null);

        mTopBar = (QMUITopBar) rootView.findViewById(R.id.topbar);
        initTopBar();

        mTabSegment = (QMUITabSegment) rootView.findViewById(R.id.tabSegment);
        mContentViewPager = (ViewPager) rootView.findViewById(R.id.contentViewPager);

        initTabAndPager();
        return rootView;
    }

    @Override
    protected boolean handlerBackPress() {
        return false;
    }


    private void initTabAndPager() {
        QMUIPagerAdapter adapter = new QMUIPagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are fragments, so a view belongs to a page when it is that fragment's root
                // view, which exists once the transaction is committed in finishUpdate.
                return view == ((Fragment) object).getView();
            }

            // One pending transaction collects the populate and destroy calls of an update pass;
            // finishUpdate commits it and clears the field so the next pass starts a new one.
            private FragmentTransaction mCurrentTransaction;
            private Fragment mCurrentPrimaryItem = null;


            @Override
            public int getCount() {
                // The page count is fixed at 3, and hydrate and getPageTitle each handle positions
                // 0, 1 and 2.
                return 3;
            }

            @Override
            protected Object hydrate(ViewGroup container, int position) {
                // A page fragment the child fragment manager still holds under its tag is reused.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(container.getId(), position));
                if (fragment != null) {
                    return fragment;
                }

                // Tab 0 gets CourseListItemFragment built with 1, tab 1 gets one built with 0, and
                // every other position gets MyTCFragment.
                if (position == 0) {
                    return CourseListItemFragment.newInstance(1);

                } else if (position == 1) {
                    return CourseListItemFragment.newInstance(0);

                } else {
                    return MyTCFragment.newInstance();
                }
            }

            @Override
            protected void populate(ViewGroup container, Object item, int position) {
                final String name = makeFragmentName(container.getId(), position);
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = getChildFragmentManager().beginTransaction();
                }

                Fragment fragment = getChildFragmentManager().findFragmentByTag(name);
                // A fragment still held by the manager, detached by an earlier destroy, is
                // re-attached instead of being added a second time under the same tag.
                if (fragment != null) {
                    mCurrentTransaction.attach(fragment);
                } else {
                    fragment = (Fragment) item;
                    mCurrentTransaction.add(container.getId(), fragment, name);
                }
                // Every page except the current primary starts with its menu and user-visible hint
                // off, and setPrimaryItem turns them on for the page that becomes visible.
                if (fragment != mCurrentPrimaryItem) {
                    fragment.setMenuVisibility(false);
                    fragment.setUserVisibleHint(false);
                }

            }

            @Override
            protected void destroy(ViewGroup container, int position, Object item) {
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = getChildFragmentManager().beginTransaction();
                }
                // Detaching rather than removing keeps the fragment in the manager under its tag,
                // so populate can re-attach it with its state.
                mCurrentTransaction.detach((Fragment) item);
            }

            @Override
            public void startUpdate(ViewGroup container) {
                // Fragments are added into the container by its id, and that id is part of each
                // tag, so a ViewPager without an id cannot host these pages.
                if (container.getId() == View.NO_ID) {
                    throw new IllegalStateException("ViewPager with adapter " + this
                            + " requires a view id");
                }
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                if (mCurrentTransaction != null) {
                    // The commit runs immediately so fragment views exist before the ViewPager
                    // calls isViewFromObject, and allowing state loss keeps it from throwing when
                    // the commit comes after the state has been saved.
                    mCurrentTransaction.commitNowAllowingStateLoss();
                    mCurrentTransaction = null;
                }
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                final Fragment fragment = (Fragment) object;
                if (fragment != mCurrentPrimaryItem) {
                    if (mCurrentPrimaryItem != null) {
                        mCurrentPrimaryItem.setMenuVisibility(false);
                        mCurrentPrimaryItem.setUserVisibleHint(false);
                    }
                    if (fragment != null) {
                        fragment.setMenuVisibility(true);
                        fragment.setUserVisibleHint(true);
                    }
                    mCurrentPrimaryItem = fragment;
                }
            }

            private String makeFragmentName(int viewId, long position) {
                // For example, a container with id 7 at position 2 gives the tag "courselist:7:2".
                return "courselist:" + viewId + ":" + position;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Position 1 is titled 选修, position 2 专题班, and any other position, which in
                // practice is 0, 必修.
                if (position == 1) {
                    return "选修";
                } else if (position == 2) {
                    return "专题班";
                } else {
                    return "必修";

                }
            }
        };

        mContentViewPager.setAdapter(adapter);
        // The tab segment takes its tab titles from getPageTitle and stays in step with the
        // pager's selected page.
        mTabSegment.setupWithViewPager(mContentViewPager);
        // In fixed mode all three tabs are laid out together without scrolling.
        mTabSegment.setMode(QMUITabSegment.MODE_FIXED);
    }

    private void initTopBar() {

        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        mTopBar.setTitle(R.string.app_name);
    }


    public static BaseFragment newInstance() {
        MyCourseFragment fragment = new MyCourseFragment();
        return fragment;
    }

    public MyCourseFragment() {
    }
}
