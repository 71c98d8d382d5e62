// Stand-in for Expo's UseCSSProps decorator (React Native + Expo can't be built here): the stand-in host
// sets no style props, so there is nothing to declare.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinition

fun ViewDefinition<*>.UseCSSProps() = Unit
