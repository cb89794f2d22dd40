package androidx.databinding;

/** The app's mapper, as the data binding compiler generates it: DataBindingUtil finds the bindings through it. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.quabeno.clarii.DataBinderMapperImpl());
  }
}
