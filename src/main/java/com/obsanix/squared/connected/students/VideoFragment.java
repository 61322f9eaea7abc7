package com.obsanix.squared.connected.students;

import androidx.fragment.app.Fragment;

/**
 * The screen StudentsFragment opens for a row tagged PEMCALL; no row carries that tag.
 */
public class VideoFragment extends Fragment {
}
