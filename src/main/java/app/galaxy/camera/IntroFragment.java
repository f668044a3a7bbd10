package app.galaxy.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IntroFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IntroFragment extends Fragment {
	private int imageResId;
	private InteractionListener listener;
	public IntroFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The host must implement InteractionListener. Attaching to any other context throws, so
		// the fragment only works inside such an activity.
		if (context instanceof InteractionListener) {
			listener = (InteractionListener) context;
		}
		else {
			throw new RuntimeException(context.toString()
					+ " must implement InteractionListener");
		}
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param imageResId image resource shown by the fragment.
	 * @return A new instance of fragment IntroFragment.
	 */
	public static IntroFragment newInstance(int imageResId) {
		IntroFragment fragment = new IntroFragment();
		Bundle args = new Bundle();
		// Key must match the one read in onCreate. Arguments survive fragment recreation, which a
		// constructor parameter would not.
		args.putInt("image_res_id", imageResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments imageResId stays 0.
		if (getArguments() != null) {
			imageResId = getArguments().getInt("image_res_id");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_intro, container, false);
		final ImageView imageView = view.findViewById(R.id.imageView);
		imageView.setImageResource(imageResId);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface InteractionListener {

	}
}
