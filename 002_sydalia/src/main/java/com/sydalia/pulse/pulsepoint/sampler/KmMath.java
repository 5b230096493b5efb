package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This class is used to parse a mathematical string expression and solve
 * To use.
 * Get a String like:   (0/0.189/0.189)*80
 * Then invoke:         metricResult = new Double((double)KmMath.solveFull(metricInfo));
 *
 * At this point metricResult hold the result of the parsed math expression
 *
 */
public class KmMath
{

  //---------------------------------------------------------
  // Globals
  //---------------------------------------------------------

static private LogServices rLogger = LogWizard.getLogger ( "com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT" , true );

  //---------------------------------------------------------
  // Implementation
  //---------------------------------------------------------

public KmMath()
	{
	} //endconstructor

/**
 * Trims first, converts infix to postfix, then evaluates. Example: "(0/0.189/0.189)*80" becomes "
 * 0 0.189 / 0.189 / 80 *" and yields 0.
 */
public static double solveFull ( String MathString )
	{
	MathString = MathString.trim();
	String StrPRN = KmMath.convert ( MathString );
	double Solution = KmMath.solve ( StrPRN );
	return Solution;
	} //endmethod

/**
 * Higher number binds tighter. "(" gets the lowest real priority so operators never pop it;
 * anything unknown, including an empty stack marker, is -1.
 */
private static int priority ( String s )
	{
	int p = -1;

	if ( s.equals ( "(" ) )
		{
		p = 1;
		}

	if ( s.equals ( "+" ) )
		{
		p = 2;
		}

	if ( s.equals ( "-" ) )
		{
		p = 2;
		}

	if ( s.equals ( "*" ) )
		{
		p = 3;
		}

	if ( s.equals ( "/" ) )
		{
		p = 3;
		}

	if ( s.equals ( "^" ) )
		{
		p = 4;
		}

	return p;
	} //endmethod

/**
 * Shunting-yard conversion to a space-separated postfix string. A "+" or "-" at the start or right
 * after "(" or "{" is read as the sign of the following number, so "-3+4" gives " -3 4 +".
 * Operators left on the stack at the end are appended to the output; errors are logged and
 * rethrown.
 */
public static String convert ( String s )
	{
	Stack<String> stk = new Stack<String>();
	String Sc = null;
	String prev;
	String prn = "";
	String s0;

	try
		{
		for ( int i=0 ;i<=s.length()-1 ;i++ )
			{
			Sc = s.substring ( i,i+1 );
			s0 = "";

			if ( i > 0 )
				{
				prev = s.substring ( i-1,i );
				}
			else
				{
				prev = "";
				}

			if ( Sc.equals ( "(" ) ||
				Sc.equals ( ")" ) ||
				Sc.equals ( "{" ) ||
				Sc.equals ( "}" ) ||
				Sc.equals ( "+" ) ||
				Sc.equals ( "-" ) ||
				Sc.equals ( "/" ) ||
				Sc.equals ( "*" ) )
				{

				// Sign handling reads ahead to the end of the number, stopping at the end of the
				// string.
				if ( ( Sc.equals ( "+" ) || Sc.equals ( "-" ) ) && ( prev.equals ( "" ) || prev.equals ( "(" ) || prev.equals ( "{" ) ) )
					{
					s0 += Sc;
					i++;
					Sc = s.substring ( i,i+1 );

					while ( !( Sc.equals ( "(" ) || Sc.equals ( ")" ) || Sc.equals ( "]" ) || Sc.equals ( "{" ) || Sc.equals ( "}" ) || Sc.equals ( "+" ) || Sc.equals ( "-" ) || Sc.equals ( "/" ) || Sc.equals ( "*" ) ) )
						{
						s0 += Sc;
						i += 1;

						if ( i >= s.length() )
							{
							break;
							}
						Sc = s.substring ( i,i+1 );
						}

					// Steps back one so the loop increment lands on the character that ended the
					// number.
					i -= 1;
					}
				else
					{
					s0 = Sc;
					}
				}
			else
				{

				// Collects a run of non-operator characters as one operand, stopping at the end of
				// the string.
				while ( !( Sc.equals ( "(" ) || Sc.equals ( ")" ) || Sc.equals ( "{" ) || Sc.equals ( "}" ) || Sc.equals ( "+" ) || Sc.equals ( "-" ) || Sc.equals ( "/" ) || Sc.equals ( "*" ) ) )
					{
					s0 += Sc;
					i += 1;

					if ( i >= s.length() )
						{
						break;
						}
					Sc = s.substring ( i,i+1 );
					}
				i -= 1;
				}

			// Pops operators to the output until the matching "(", which is discarded; an
			// unmatched ")" empties the stack and throws.
			if ( s0.equals ( ")" ) )      /* Right parenthesis */
				{
				Sc = stk.pop();

				while ( !Sc.equals ( "(" ) )
					{
					prn += " " + Sc;
					Sc = stk.pop();
					}
				}
			else if ( s0.equals ( "(" ) ) /* Left parenthesis */
				{
				stk.push ( s0 );
				}
			else if ( s0.equals ( "+" ) ||
					s0.equals ( "-" ) ||
					s0.equals ( "*" ) ||
					s0.equals ( "/" ) ||
					s0.equals ( "^" ) )
				{             /* Operator */
				// An empty stack is treated as holding nothing to pop.
				Sc = stk.isEmpty() ? "" : stk.peek();
				while ( priority ( s0 ) <= priority ( Sc ) )
					{
					Sc = stk.pop();
					prn += " " + Sc;
					Sc = stk.isEmpty() ? "" : stk.peek();
					}
				stk.push ( s0 );
				}
			else
				{
				prn += " " + s0;
				}
			}

		while ( !stk.isEmpty() )
			{
			prn += " " + stk.pop();
			}
		}

	catch ( Exception e )
		{
		rLogger.log ( 2 ,"3520110" , new Object[] {s} ,e );
		throw new IllegalArgumentException ( "Invalid math expression: " + s, e );
		}

	return prn;
	} //endmethod

/**
 * Evaluates a postfix string on a stack of doubles. Division by zero yields 0 rather than
 * infinity. A parse error is logged and rethrown; an empty
 * stack throws out of this method.
 */
public static double solve ( String prn )
	{
	Stack<Double> stk = new Stack<Double>();
	String Sc;
	double x = 0, y = 0;
	StringTokenizer tok = new StringTokenizer ( prn );

	String[] arprm = new String[tok.countTokens()];
	double result = 0;

	try
		{
		int i = 0;
		while ( tok.hasMoreTokens() )
			{
			arprm[i] = tok.nextToken();
			Sc = arprm[i];

			if ( Sc.equals ( "+" ) )
				{
				// Right operand is popped first, so "8 2 -" gives 6, not -6.
				y = ( stk.pop().doubleValue() );
				x = ( stk.pop().doubleValue() );
				result = x + y;
				stk.push ( new Double ( result ) );
				}
			else if ( Sc.equals ( "-" ) )
				{
				y = ( stk.pop().doubleValue() );
				x = ( stk.pop().doubleValue() );
				result = x - y;
				stk.push ( new Double ( result ) );
				}
			else if ( Sc.equals ( "/" ) )
				{
				y = ( stk.pop().doubleValue() );
				x = ( stk.pop().doubleValue() );
				if ( 0 != y )
					{
					result = x / y;
					}
				else
					{
					result = 0;
					}

				stk.push ( new Double ( result ) );
				}
			else if ( Sc.equals ( "*" ) )
				{
				y = ( stk.pop().doubleValue() );
				x = ( stk.pop().doubleValue() );
				result = x * y;
				stk.push ( new Double ( result ) );
				}
			else
				{
				// replace comma with decimal point
				Sc = new EnhancedString(Sc).replaceAll(",",".");

				// parse the metric expression into Java Double
				Double value = new Double ( Sc );

				// check for special values such as NaN or infinity
				if ((value.isNaN() || value.isInfinite()))
					{
  			  throw new NumberFormatException ("Parsed invalid metric Double special value (" +Sc + ")");
					}

				// place the valid Double value on the metric expression stack
				stk.push ( value );
				}
	      i++;
			}
		}
	catch ( Exception e )
		{
		rLogger.log ( 2 ,"3520111" , new Object[] {prn} ,e );
		throw new IllegalArgumentException ( "Invalid postfix expression: " + prn, e );
		}

	return ( stk.pop()).doubleValue();
	} //endmethod

} //endclass
