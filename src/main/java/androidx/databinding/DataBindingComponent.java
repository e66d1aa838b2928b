package androidx.databinding;

/**
 * The app's binding component (made by the data binding compiler in a build with it): the app
 * declares no binding adapters of its own, so it has no members.
 */
public interface DataBindingComponent {
}
