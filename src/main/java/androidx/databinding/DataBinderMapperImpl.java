package androidx.databinding;

/**
 * The mapper that androidx DataBindingUtil loads (made by the data binding compiler in a build
 * with it): the app's own layouts.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Registers the app's own generated mapper, which the merged mapper consults for layouts.
     */
    DataBinderMapperImpl() {
        addMapper(new com.misalor.nuts.DataBinderMapperImpl());
    }
}
