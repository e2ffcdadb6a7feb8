/*
 * Gives activities a title bar with a title text and up to three main buttons that act as a tab
 * selector. Clicking a configured button disables it, re-enables the other configured buttons,
 * stores its index in the shared static titlebarMainButtonIdx and then calls the caller's
 * listener. performTitlebarMainButtonClick clicks a button from code: if readyUi (inherited) is
 * false, the index is held in mainButtonIdxInBackground and replayed in onResume.
 * setTitlebarMainButton must run before any programmatic click, because the button fields stay
 * null until then and null buttons are skipped.
 */
package com.miritor.cmn;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritor.R;

public abstract class AFdrTitlebarActivity extends AFdrActivity {
    /**
     * btnIdx is 0, 1 or 2 for the first, second or third main button, the same value just written
     * to titlebarMainButtonIdx.
     */
    public interface OnClickTitlebarMainButtonListener {
        void onClickTitlebarMainButton(View v, int btnIdx);
    }

    /**
     * 타이틀바 메인 버튼 1,2,3 중 클릭된 버튼은 비활성화하고 나머지는 활성화한다.
     * 마지막으로 클릭된 메인 버튼의 인덱스를 저장한다.
     */
    protected static int titlebarMainButtonIdx = -1;

    View layTitlebar;
    /**
     * Each button field is assigned only when its text was non-null in setTitlebarMainButton, so
     * the click handler and the replay code null-check the buttons that were not clicked.
     */
    Button btnMain1;
    Button btnMain2;
    Button btnMain3;

    /**
     * Index queued by performTitlebarMainButtonClick while the UI is not ready; -1 means no click
     * is pending.
     */
    int mainButtonIdxInBackground = -1;

    protected void onResume() {
        super.onResume();

        // Replays the queued click once and then clears it, so a later resume does not click
        // again.
        if (mainButtonIdxInBackground > -1) {
            FdrUtil.log("AFdrTitlebarActivity.onResume: mainButtonIdxInBackground=" + mainButtonIdxInBackground);
            performTitlebarMainButtonClickReal(mainButtonIdxInBackground);
            mainButtonIdxInBackground = -1;
        }
    }

    /**
     * Returns false only when the layTitlebar view is missing; a missing txtTitle is logged but
     * still returns true.
     */
    protected boolean setTitlebarText(String title) {
        boolean ret = true;

        layTitlebar = findViewById(R.id.layTitlebar);

        if (layTitlebar != null) {
            // txtTitle is looked up on the whole activity, not inside layTitlebar.
            TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
            if (txtTitle != null) {
                txtTitle.setText(title);
            } else {
                FdrUtil.log(getThisName() + ": txtTitle is null");
            }
        } else {
            FdrUtil.log(getThisName() + ": layTitlebar(txt) is null");
            ret = false;
        }

        return ret;
    }

    /**
     * A null text leaves that button unconfigured: its field keeps its old value and its
     * visibility is not changed. Returns false only when layTitlebar cannot be found.
     */
    protected boolean setTitlebarMainButton(
            String btnText1, OnClickTitlebarMainButtonListener btnListener1,
            String btnText2, OnClickTitlebarMainButtonListener btnListener2,
            String btnText3, OnClickTitlebarMainButtonListener btnListener3) {
        boolean ret = true;

        // The field must be assigned before the private helper runs, because the helper finds each
        // button inside layTitlebar.
        layTitlebar = findViewById(R.id.layTitlebar);

        if (layTitlebar != null) {
            if (btnText1 != null) btnMain1 = setTitlebarMainButton(R.id.btnMain1, btnText1, btnListener1);
            if (btnText2 != null) btnMain2 = setTitlebarMainButton(R.id.btnMain2, btnText2, btnListener2);
            if (btnText3 != null) btnMain3 = setTitlebarMainButton(R.id.btnMain3, btnText3, btnListener3);
        } else {
            FdrUtil.log(getThisName() + ": layTitlebar(btn) is null");
            ret = false;
        }

        return ret;
    }

    /**
     * Convenience form that gives all three buttons the same listener, which can tell them apart
     * by btnIdx.
     */
    protected boolean setTitlebarMainButton(
            String btnText1, String btnText2, String btnText3,
            OnClickTitlebarMainButtonListener btnListenerDefault) {
        return setTitlebarMainButton(
                btnText1, btnListenerDefault,
                btnText2, btnListenerDefault,
                btnText3, btnListenerDefault);
    }

    private Button setTitlebarMainButton(int btnId, String btnText, final OnClickTitlebarMainButtonListener btnListener) {
        Button ret = null;

        if (layTitlebar == null) {
            FdrUtil.log(getThisName() + ": layTitlebar is null");
        } else {
            ret = (Button)layTitlebar.findViewById(btnId);

            if (ret == null) {
                FdrUtil.log(getThisName() + ": invalid button id");
            } else {
                ret.setText(btnText);

                // With a null listener the button gets its text and becomes visible, but clicking
                // it neither toggles enabled states nor updates titlebarMainButtonIdx.
                if (btnListener != null) {
                    // The handler reads btnMain1..3 at click time, so it sees whichever buttons
                    // have been configured by then.
                    ret.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For example, clicking the second button enables the first and third
                            // if they exist, disables the second and sets the index to 1.
                            if (v.getId() == R.id.btnMain1) {
                                if (btnMain1.isEnabled()) {
                                    btnMain1.setEnabled(false);
                                }
                                if (btnMain2 != null && btnMain2.isEnabled() == false) {
                                    btnMain2.setEnabled(true);
                                }
                                if (btnMain3 != null && btnMain3.isEnabled() == false) {
                                    btnMain3.setEnabled(true);
                                }
                                titlebarMainButtonIdx = 0;
                            } else if (v.getId() == R.id.btnMain2) {
                                if (btnMain1 != null && btnMain1.isEnabled() == false) {
                                    btnMain1.setEnabled(true);
                                }
                                if (btnMain2.isEnabled()) {
                                    btnMain2.setEnabled(false);
                                }
                                if (btnMain3 != null && btnMain3.isEnabled() == false) {
                                    btnMain3.setEnabled(true);
                                }
                                titlebarMainButtonIdx = 1;
                            } else if (v.getId() == R.id.btnMain3) {
                                if (btnMain1 != null && btnMain1.isEnabled() == false) {
                                    btnMain1.setEnabled(true);
                                }
                                if (btnMain2 != null && btnMain2.isEnabled() == false) {
                                    btnMain2.setEnabled(true);
                                }
                                if (btnMain3.isEnabled()) {
                                    btnMain3.setEnabled(false);
                                }
                                titlebarMainButtonIdx = 2;
                            }

                            // The listener runs after the enabled states are updated, so it sees
                            // the new selection.
                            btnListener.onClickTitlebarMainButton(v, titlebarMainButtonIdx);
                        }
                    });
                }

                ret.setVisibility(View.VISIBLE);
            }
        }

        return ret;
    }

    /**
     * Clicks right away when readyUi is true; otherwise keeps only the latest index, so an earlier
     * pending request is overwritten.
     */
    protected void performTitlebarMainButtonClick(int mainButtonIdx) {
        if (readyUi) {
            performTitlebarMainButtonClickReal(mainButtonIdx);
        } else {
            mainButtonIdxInBackground = mainButtonIdx;

            FdrUtil.log("AFdrTitlebarActivity.performTitlebarMainButtonClick: mainButtonIdxInBackground=" + mainButtonIdxInBackground);
        }
    }

    /**
     * performClick goes through the click listener above, so the toggling and the callback run as
     * for a user click. Indexes other than 0, 1 and 2, and unconfigured buttons, are ignored.
     */
    private void performTitlebarMainButtonClickReal(int mainButtonIdx) {
        if (mainButtonIdx > -1) {
            if (mainButtonIdx == 0) {
                if (btnMain1 != null) {
                    btnMain1.performClick();
                }
            } else if (mainButtonIdx == 1) {
                if (btnMain2 != null) {
                    btnMain2.performClick();
                }
            } else if (mainButtonIdx == 2) {
                if (btnMain3 != null) {
                    btnMain3.performClick();
                }
            }
        }
    }
}
