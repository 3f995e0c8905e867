/*
 * Drives one support Toolbar through two menu states and a slide-in/slide-out animation.
 * setSelectionMenu stores a listener, sets selectionmode and applies the selection color and a
 * back-arrow icon. While that mode is on, the navigation click registered in the constructor calls
 * the listener's exitSelectionMenu; otherwise it toggles MainActivity.instance. This class's own
 * exitSelectionMenu clears the mode and calls the listener's restoreMainMenu before dropping it.
 * The colors and the main icon come from setters that must run before the methods that apply them.
 */
package com.elteza.muslim.others;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;

public class ToolbarManager {

    private SelectionMenuListener restoreMenu;

    /**
     * Implemented by the screen that opened a selection menu: exitSelectionMenu runs on a
     * navigation tap during selection, and restoreMainMenu runs when this manager leaves selection
     * mode.
     */
    public interface SelectionMenuListener {
        public void exitSelectionMenu();

        public void restoreMainMenu();

    }

    /**
     * Last icon accepted by setMainNavigationIcon and reused by resetMainNavigationIcon; it is not
     * updated while the main icon is disabled.
     */
    private int mainicon;
    private int maincolor, selectioncolor;

    /**
     * Nothing in this class sets it back to false, so once disabled every later main-icon call
     * shows no icon.
     */
    private boolean disableMainIcon = false;
    private boolean selectionmode = false;
    private Toolbar toolbar;

    public ToolbarManager(Toolbar toolbar) {
        this.toolbar = toolbar;

        // The branch is decided at click time, so it follows later setSelectionMenu and
        // exitSelectionMenu calls.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionmode)
                    restoreMenu.exitSelectionMenu();
                else
                    MainActivity.instance.toggle();
            }
        });
    }

    /**
     * Clears old items first so inflateMenu does not append to them; selection mode, color and
     * icon are left as they are.
     */
    public void setMenu(int menu, Toolbar.OnMenuItemClickListener lis) {
        try {
            toolbar.getMenu().clear();
        } catch (Exception e) {
        }
        toolbar.inflateMenu(menu);
        toolbar.setOnMenuItemClickListener(lis);
    }

    /**
     * State is switched before the menu is cleared, and a failure in that block still lets the new
     * menu be inflated.
     */
    public void setSelectionMenu(int menu, Toolbar.OnMenuItemClickListener lis,
                                 SelectionMenuListener rm) {
        try {
            this.restoreMenu = rm;
            selectionmode = true;
            toolbar.setBackgroundColor(selectioncolor);
            toolbar.setNavigationIcon(R.drawable.leftarrow);
            toolbar.getMenu().clear();
        } catch (Exception e) {
        }
        toolbar.inflateMenu(menu);
        toolbar.setOnMenuItemClickListener(lis);
    }

    /**
     * Color and icon are left to the listener's restoreMainMenu, which runs before the reference
     * is nulled, so a second call only clears the menu.
     */
    public void exitSelectionMenu() {

        try {
            selectionmode = false;
            toolbar.getMenu().clear();
            if (restoreMenu != null) {
                restoreMenu.restoreMainMenu();
                restoreMenu = null;
            }
        } catch (Exception e) {
        }
    }

    public void removeMenu() {

        try {
            toolbar.getMenu().clear();
        } catch (Exception e) {
        }
        toolbar.setOnMenuItemClickListener(null);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setMainBackgroundColor(int color) {
        this.maincolor = color;
    }

    public void setSelectionBackgroundColor(int color) {
        this.selectioncolor = color;
    }

    public void resetMainBackgroundColor() {
        toolbar.setBackgroundColor(maincolor);
    }

    public void setBackgroundColor(int color) {
        toolbar.setBackgroundColor(color);
    }

    public void setBackgroundColorTransparent() {
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setMainNavigationIcon(int icon) {
        if (disableMainIcon)
            toolbar.setNavigationIcon(null);
        else {
            mainicon = icon;
            toolbar.setNavigationIcon(mainicon);
        }
    }

    public void disableMainNavigationIcon() {
        disableMainIcon = true;
    }

    public void resetMainNavigationIcon() {
        if (disableMainIcon)
            toolbar.setNavigationIcon(null);
        else
            toolbar.setNavigationIcon(mainicon);
    }

    /**
     * Flips as soon as either animation starts, so calling hide twice animates only once.
     */
    private boolean hided;

    public void show() {
        if (hided) {
            // Slides y from one toolbar height above the top back to 0 over 500 ms, e.g. a 56 px
            // toolbar moves from -56 to 0.
            ObjectAnimator a = ObjectAnimator.ofFloat(toolbar, "y",
                    new float[]{-toolbar.getHeight(), 0});
            a.setInterpolator(new AccelerateInterpolator());
            a.setDuration(500);
            a.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Undoes the GONE set at the end of hide, so the toolbar is seen while sliding
                    // in.
                    toolbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            a.start();

            hided = false;
        }
    }

    public void hide() {
        if (!hided) {
            ObjectAnimator a = ObjectAnimator.ofFloat(toolbar, "y",
                    new float[]{0, -toolbar.getHeight()});
            a.setInterpolator(new AccelerateInterpolator());
            a.setDuration(500);
            a.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A show called while this ran has already made the toolbar visible again.
                    if (hided)
                        toolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            a.start();

            hided = true;
        }
    }

}
